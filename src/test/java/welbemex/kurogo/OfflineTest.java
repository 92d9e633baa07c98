/*
 * Takes the app offline and back again. It stops the site server and reports a lost network, then
 * checks the offline bar, the toast for a page never loaded, a cached page that still opens, and
 * the reload once the network returns. network sets a WiFi NetworkInfo on the shadow
 * ConnectivityManager and broadcasts CONNECTIVITY_ACTION. offlineBarShown reads the application's
 * shared bottom bar. The offline page is opened and marked loaded while still online, so it can be
 * read later from the cache.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;

import app.login.ui.KgoWebFragment;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

public class OfflineTest extends SiteTest {

    /** The device loses or regains its network, and says so. */
    static void network(ModuleActivity activity, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The shadow only changes what getActiveNetworkInfo returns; the broadcast is what tells
        // the app that the network has changed.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static boolean offlineBarShown() {
        BottomBarLoader bar = KurogoApplication.instance.getBottomBarLoader();
        // Both conditions must hold, so a visible bar in any mode other than Offline counts as not
        // shown.
        return bar.getVisibility() == View.VISIBLE && bar.getIndicatorMode() == BottomBarLoader.IndicatorMode.Offline;
    }

    @Test
    public void offlineShowsTheBarAndCachedPagesAndReloadsWhenBack() throws IOException {
        ModuleActivity activity = startApp();
        String base = server.baseUrl("main");
        PageTest.click(activity, base + "/offline");
        waitFor("the offline reading page", () -> PageTest.showing(activity, base + "/offline"));
        PageTest.loaded(activity);
        activity.onBackPressed();
        waitFor("the home page", () -> PageTest.showing(activity, base + "/home"));

        // The server stops before the network is reported lost, so any request made from here on
        // fails.
        server.stop();
        network(activity, false);
        waitFor("the offline bar", OfflineTest::offlineBarShown);
        assertFalse(KurogoApplication.instance.isNetworkConnected());

        // a page never seen cannot open
        PageTest.click(activity, base + "/directory");
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(app.R.string.error_connection_not_established_detail), ShadowToast.getTextOfLatestToast());
        // The failed open leaves the home page in place.
        assertTrue(PageTest.showing(activity, base + "/home"));

        // a cached one opens from the cache; its failed refresh shows the offline bar again
        PageTest.click(activity, base + "/offline");
        waitFor("the cached page", () -> PageTest.showing(activity, base + "/offline"));
        assertTrue(pageHtml(activity).contains("read without a connection"));
        waitFor("the offline bar on the cached page", OfflineTest::offlineBarShown);

        server = SiteServer.start(server.port(), Paths.get(SiteServer.DEFAULT_DATA));
        KgoWebFragment cached = PageTest.loaded(activity);
        network(activity, true);
        waitFor("the reload", () -> server.lastRequest("/main/offline") != null);
        waitFor("the reloaded page", () -> !cached.loadFlag);
        assertTrue(KurogoApplication.instance.isNetworkConnected());
        assertFalse(offlineBarShown());
        // The bar must be GONE, not just out of Offline mode.
        assertEquals(View.GONE, KurogoApplication.instance.getBottomBarLoader().getVisibility());
    }
}
