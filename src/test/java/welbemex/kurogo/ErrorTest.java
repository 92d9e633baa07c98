package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import app.error.BasicError;
import app.error.KurogoError;
import app.error.LocationError;
import app.error.NativeError;
import app.navigation.UrlRouter;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;

public class ErrorTest extends SiteTest {

    @Test
    public void errorScreenShowsTheErrorAndItsLinkResetsTheRootServer() {
        ModuleActivity activity = startApp();
        // Records the starting base URL so the later change to rootUrl shows the link did the
        // reset.
        assertEquals(server.baseUrl("main"), SiteManager.baseUrl);

        // what the splash does with a hello error that has its own screen
        NativeError error = NativeError.forCode(114, "<p id=\"detail\">Ask your administrator.</p><p><a href=\"kgonative://resetserver\">Use the default server</a></p>");
        UrlRouter.showError(activity, error);
        // showError starts an activity rather than showing a dialog; its intent is then used to
        // build the screen, so the screen gets the same extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());

        ErrorActivity screen = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertEquals(screen.getString(R.string.server_not_configured_title),
                ((TextView) screen.findViewById(ViewIds.errorActivityTitleText)).getText().toString());
        ShadowWebView description = shadowOf((android.webkit.WebView) screen.findViewById(ViewIds.errorActivityDescriptionWebView));
        assertTrue(description.getLastLoadDataWithBaseURL().data.contains("Ask your administrator."));

        // A true return means the app handles the link itself instead of loading it in the web
        // view.
        assertTrue(description.getWebViewClient().shouldOverrideUrlLoading(
                (android.webkit.WebView) screen.findViewById(ViewIds.errorActivityDescriptionWebView), "kgonative://resetserver"));
        assertEquals(server.rootUrl(), SiteManager.baseUrl);
    }

    @Test
    public void locationAndBasicErrorsComeBackFromAnIntent() {
        for (KurogoError error : new KurogoError[] {LocationError.forCode(253, null), new BasicError(0, "Unsupported", "No such command.")}) {
            // Writing the whole Intent and reading it back runs the error through its Parcelable
            // code; setDataPosition(0) rewinds the parcel, otherwise reading would start past the
            // written data.
            Parcel parcel = Parcel.obtain();
            new Intent().putExtra("error", error).writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            KurogoError back = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("error");
            // Equal classes show the concrete subclass is restored, not just a KurogoError.
            assertEquals(error.getClass(), back.getClass());
            assertEquals(error.toString(), back.toString());
            parcel.recycle();
        }
    }

    @Test
    public void aPageThatFailsToLoad() {
        ModuleActivity activity = startApp();
        String base = server.baseUrl("main");

        // the server answers with its error page, which is shown with its title
        PageTest.click(activity, base + "/broken");
        waitFor("the error page", () -> PageTest.showing(activity, base + "/broken"));
        assertEquals("Server error", activity.getSupportActionBar().getTitle());

        // no answer at all gives the app's alert
        server.stop();
        PageTest.click(activity, base + "/news");
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.generic_error_description),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The failed load leaves the broken page showing.
        assertTrue(PageTest.showing(activity, base + "/broken"));
    }
}
