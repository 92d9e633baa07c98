package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;

import app.core.AppPrefs;
import app.navigation.UrlRouter;
import app.net.RequestTask;
import app.resources.ids.StringIds;
import app.site.LocationProvider;
import app.site.SiteManager;
import welbemex.kurogo.activity.ModuleActivity;

/** Sites: the server's sites, a switch to another site and back, a site found by position. */
public class SitesTest extends SiteTest {

    @Test
    public void listsTheSitesAndSwitchesToAnotherSite() throws Exception {
        ModuleActivity activity = startApp();
        // The site list comes after the home page, so it has its own wait.
        waitFor("the site list", () -> AppPrefs.getSiteIdsJson() != null);
        JSONObject sites = AppPrefs.getSiteIdsJson().getJSONObject("sites");
        assertEquals(server.baseUrl("north"), sites.getJSONObject("north").getString("rootURL"));

        PageTest.click(activity, server.baseUrl("main") + "/links");
        waitFor("the links page", () -> PageTest.showing(activity, server.baseUrl("main") + "/links"));
        // LinksTest.href finds the link by its text on the current page.
        PageTest.click(activity, LinksTest.href(activity, "Switch to North Campus"));
        waitFor("North's home page", () -> showingHome(activity, "north", "North Campus"));
        assertEquals(server.baseUrl("north"), SiteManager.baseUrl);
        assertEquals("North Campus", activity.getSupportActionBar().getTitle());
        // North's navbar text size is 120% of its 15px base font size
        waitFor("North's theme", () -> SiteManager.siteTheme != null);
        assertEquals(18, SiteManager.siteTheme.navbarTextSize);
        // the site's own preferences and the root server of the next start
        assertTrue(new JSONObject(SiteManager.getPreference("SiteInfo", "{}")).getString("homeURL")
                .startsWith(server.baseUrl("north") + "/home"));
        assertEquals(server.baseUrl("north"), AppPrefs.getAppString("LastRootServer", null));
    }

    @Test
    public void locatesTheSiteNearThePositionAndSwitchesToIt() {
        ModuleActivity activity = startApp();
        // A position the server matches to North Campus; the answer brings a switch prompt.
        new RequestTask(activity, LocationProvider.buildLocationParams(LocationTest.fix(42.4190, -71.1060))).execute();
        waitFor("the prompt", () -> prompt() != null);
        assertTrue(message(prompt()).endsWith("Switch from Main Campus to North Campus?"));
        assertEquals("Switch to North Campus", prompt().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("North's home page", () -> showingHome(activity, "north", "North Campus"));
        assertEquals(server.baseUrl("north"), SiteManager.baseUrl);
    }

    @Test
    public void noSiteNearThePositionGivesNoPrompt() {
        ModuleActivity activity = startApp();
        // No site is near this position, so nothing shows. The wait is for the task to finish
        // instead.
        RequestTask task = new RequestTask(activity, LocationProvider.buildLocationParams(LocationTest.fix(40.7128, -74.0060)));
        task.execute();
        waitFor("the answer", () -> task.getStatus() == AsyncTask.Status.FINISHED);

        // The latitude goes out as _kgourl_lat, with the digits it was given.
        assertEquals("40.7128", server.lastRequest("/main/kurogo/locatesite.json").param("_kgourl_lat"));
        assertNull(prompt());
        assertEquals(server.baseUrl("main"), SiteManager.baseUrl);
    }

    @Test
    public void aSwitchAfterGoingBackToTheRootServer() {
        ModuleActivity activity = startApp();
        waitFor("the site list", () -> AppPrefs.getSiteIdsJson() != null);
        // the error screen's reset link: the root server's site info, saved at start before its
        // hello answered, has no home URL, so the home URL is kurogo_url, which has no path
        SiteManager.resetRootServer();
        // North lies under the root server: its page opens
        PageTest.click(activity, server.baseUrl("north") + "?_kgourl_type=site&_kgourl_siteswitch=north");
        waitFor("North's page", () -> server.lastRequest("/north") != null);
    }

    @Test
    public void aSwitchToAServerThatDoesNotAnswer() throws IOException {
        ModuleActivity activity = startApp();
        // no site answers the hello there: the code's alert, whose button goes back to the root server
        PageTest.click(activity, server.rootUrl() + "/closed?_kgourl_type=site&_kgourl_siteswitch=closed");
        waitFor("the alert", () -> prompt() != null);
        assertEquals(activity.getString(StringIds.error_site_switch_failed_description), message(prompt()));
        assertEquals(server.rootUrl() + "/closed", SiteManager.baseUrl);
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the root server's site", () -> server.baseUrl("main").equals(SiteManager.baseUrl));
        UrlRouter.goHome(activity);
        waitFor("Main's home page", () -> showingHome(activity, "main", "Main Campus"));

        // no server at all: the hello gets no answer, which gives the generic alert (HelloTask's
        // connectivity path), not the switch alert
        int closedPort;
        // The port of a socket that is closed again, so most likely nothing listens there and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PageTest.click(activity, "http://localhost:" + closedPort + "/?_kgourl_type=site&_kgourl_siteswitch=gone");
        waitFor("the alert", () -> prompt() != null);
        assertEquals(activity.getString(StringIds.generic_error_description), message(prompt()));
    }

    /** The site's home page, which the server also gives for the site's own base URL. */
    boolean showingHome(ModuleActivity activity, String site, String title) {
        String shown = pageUrl(activity);
        // All three must hold: the URL is under the site's base, data has been loaded, and the
        // HTML has the site's welcome text.
        return shown != null && shown.startsWith(server.baseUrl(site))
                && shadowOf(activity.getCurrentPageFragment().webView).getLastLoadDataWithBaseURL() != null
                && pageHtml(activity).contains("Welcome to the " + title);
    }

    /**
     * Null unless the latest dialog is an AlertDialog that is showing, so waits can poll it.
     */
    static AlertDialog prompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
