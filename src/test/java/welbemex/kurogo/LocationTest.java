package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppPrefs;
import app.site.LocationProvider;
import app.site.SiteManager;
import app.url.KgoUrlCreator;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Location. North Campus wants the position. The fused provider needs Play services, which
 * the device here lacks: the app's own connection-failure path runs, and a later fix is handed to
 * LocationProvider's listener as the fused provider would hand it; the first fix comes from the
 * platform LocationManager (Robolectric's).
 */
public class LocationTest extends SiteTest {

    @Test
    public void requestsCarryThePositionWhileTheSiteWantsIt() {
        ModuleActivity activity = startAtNorth(true);
        // The fix 42.4190, -71.1060 is sent as "42.419" and "-71.106", and the later 42.4200 as
        // "42.42".
        assertEquals("42.419", server.lastRequest("/north/kurogo/hello.json").param("_kgourl_lat"));
        assertEquals("-71.106", server.lastRequest("/north/kurogo/hello.json").param("_kgourl_lon"));
        // the fused provider's client fails to connect: the code's own dialog for it
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).contains("Google Play services")));

        // a later fix, as the fused provider delivers it: the app asks the site which site is near
        SiteServer.RecordedRequest before = server.lastRequest("/north/kurogo/locatesite.json");
        // Called directly on the listener, as the fused provider would call it.
        LocationProvider.getInstance().onLocationChanged(fix(42.4200, -71.1050));
        waitFor("the locate-site request", () -> server.lastRequest("/north/kurogo/locatesite.json") != before);
        assertEquals("42.42", server.lastRequest("/north/kurogo/locatesite.json").param("_kgourl_lat"));

        // Main Campus does not want the position: the updates stop and requests go without it
        PageTest.click(activity, LinksTest.href(activity, "Switch to Main Campus"));
        // The default of true makes the wait hold until Main's hello has stored its setting.
        waitFor("Main's hello", () -> !AppPrefs.getAppPrefs().getBoolean("AppRequiresGeolocation", true));
        SiteServer.RecordedRequest mainBefore = server.lastRequest("/main/kurogo/locatesite.json");
        LocationProvider.getInstance().onLocationChanged(fix(42.3736, -71.1097));
        waitFor("the locate-site request", () -> server.lastRequest("/main/kurogo/locatesite.json") != mainBefore);
        // The locate-site request is still sent, but without the position.
        assertNull(server.lastRequest("/main/kurogo/locatesite.json").param("_kgourl_lat"));
    }

    @Test
    public void withLocationTurnedOffTheAppGoesOnWithoutThePosition() {
        startAtNorth(false);
        // With location off, the parameter is still sent, as "@", not as a position.
        assertEquals("@", server.lastRequest("/north/kurogo/hello.json").param("_kgourl_lat"));
        assertNull(LocationProvider.getInstance().lastLocation);
    }

    /**
     * Starts the app at North Campus, the site of the last session, with a fix from the device's
     * location service, grants the location permission when the app asks, and waits for the home
     * page.
     */
    ModuleActivity startAtNorth(boolean locationOn) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both are set before the activity starts, so the first fix is already available when the
        // app asks for it.
        shadowOf(locationManager).setLocationEnabled(locationOn);
        shadowOf(locationManager).simulateLocation(fix(42.4190, -71.1060));
        // Set before the activity is built, so the app starts at North as the site of the last
        // session.
        SiteManager.switchApp(KgoUrlCreator.INSTANCE.create(server.baseUrl("north")));

        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitFor("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The grant sets the permission state for later checks. The result call delivers the
        // answer the activity waits for, which Robolectric does not send by itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("North's home page", () -> pageUrl(activity) != null && pageUrl(activity).startsWith(server.baseUrl("north")));
        return activity;
    }

    static String message(android.app.Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Dialogs without the standard message view give "", so the stream search never meets a
        // null.
        return message == null ? "" : message.getText().toString();
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
