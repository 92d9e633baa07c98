/*
 * Follows a web page's round trip: opening links through the fragment's interception client, going
 * back and home, and pull-to-refresh when it succeeds and when it fails. It also covers query
 * strings with a valueless key and escaped values, and how NetworkClient handles redirects. The
 * static helpers are used by other tests as well. loaded plays the WebView's onPageFinished with
 * the current page URL. click first calls loaded and then requires the interception client to take
 * the URL, so the app loads it itself. showing checks the shown URL against a path.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import app.login.ui.KgoWebFragment;
import app.navigation.UrlRouter;
import app.net.NetworkClient;
import okhttp3.ConnectionPool;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

public class PageTest extends SiteTest {

    /** What the WebView does once it has shown the page: tells its client. */
    static KgoWebFragment loaded(ModuleActivity activity) {
        KgoWebFragment fragment = (KgoWebFragment) activity.getCurrentPageFragment();
        fragment.interceptionClient.onPageFinished(fragment.webView, pageUrl(activity));
        return fragment;
    }

    static void click(ModuleActivity activity, String url) {
        KgoWebFragment fragment = loaded(activity);
        // The app must claim the URL; if the client declines it and leaves it to the WebView, the
        // test fails.
        assertTrue(fragment.interceptionClient.shouldOverrideUrlLoading(fragment.webView, url));
    }

    static boolean showing(ModuleActivity activity, String url) {
        String shown = pageUrl(activity);
        // The "?" stops a prefix from matching a longer path: showing(base + "/news") is false for
        // ".../news/library?_kgourl_type=web". It also means only URLs that carry a query string
        // ever count as shown.
        return shown != null && shown.startsWith(url + "?");
    }

    @Test
    public void opensAPageGoesBackAndRefreshes() {
        ModuleActivity activity = startApp();
        String base = server.baseUrl("main");

        click(activity, base + "/news");
        waitFor("the news page", () -> showing(activity, base + "/news"));
        assertEquals("News", activity.getSupportActionBar().getTitle());
        assertTrue(pageHtml(activity).contains("Stories from around campus"));
        assertTrue(activity.getCurrentPageFragment().swipeRefreshLayout.isEnabled());
        // The news request carries the home page, with its _kgourl_type=web query, as its Referer.
        assertEquals(base + "/home?_kgourl_type=web", server.lastRequest("/main/news").header("Referer"));

        // The request is kept so the reload can be recognised as a different recorded request.
        SiteServer.RecordedRequest first = server.lastRequest("/main/news");
        KgoWebFragment shown = loaded(activity);
        shown.swipeRefreshLayout.setRefreshing(true);
        shown.onRefresh();
        waitFor("the reload", () -> server.lastRequest("/main/news") != first);
        // loadFlag clears once the reload has finished.
        waitFor("the reloaded page", () -> !activity.getCurrentPageFragment().loadFlag);
        assertTrue(pageHtml(activity).contains("Stories from around campus"));
        assertFalse(shown.swipeRefreshLayout.isRefreshing());

        click(activity, base + "/news/library");
        waitFor("the library story", () -> showing(activity, base + "/news/library"));
        loaded(activity);
        activity.onBackPressed();
        waitFor("the news page again", () -> showing(activity, base + "/news"));
        assertEquals("News", activity.getSupportActionBar().getTitle());

        UrlRouter.goHome(activity);
        waitFor("the home page again", () -> showing(activity, base + "/home"));

        // a reload that gets no page: the error alert, and the spinner stops
        server.stop();
        KgoWebFragment home = loaded(activity);
        home.swipeRefreshLayout.setRefreshing(true);
        home.onRefresh();
        waitFor("the failed reload", () -> !home.loadFlag);
        assertFalse(home.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void aLinkWithAValuelessKeyKeepsTheOtherValuesWhole() {
        ModuleActivity activity = startApp();
        String base = server.baseUrl("main");

        // The key "all" has no value. %26 must decode inside the filter value to "R&D", not split
        // it into two parameters, and %C3%A9 is the UTF-8 escape for é.
        click(activity, base + "/search?all&filter=R%26D&q=Jos%C3%A9");
        waitFor("the search page", () -> showing(activity, base + "/search"));
        assertEquals("R&D", server.lastRequest("/main/search").param("filter"));
        assertEquals("Jos\u00e9", server.lastRequest("/main/search").param("q"));
    }

    @Test
    public void aMovedPageGivesBackTheConnectionOfItsRedirect() throws IOException {
        // This URL answers 302 to the news page. After the fetch follows the redirect and the
        // response is closed, no connection should remain in use.
        String moved = answering(302, server.baseUrl("main") + "/news", "<p>Moved to the news.</p>");
        NetworkClient.fetch(RuntimeEnvironment.getApplication(), moved).close();

        ConnectionPool pool = NetworkClient.client.connectionPool();
        // The counts match only when every pooled connection is idle, including the one used for
        // the redirect.
        waitFor("all connections idle", () -> pool.connectionCount() == pool.idleConnectionCount());
    }

    @Test
    public void aRedirectThatCannotBeFollowedFailsTheRequest() throws IOException {
        String moved = answering(302, server.baseUrl("main") + "/news", "");
        server.stop();

        // fetch gives null, not an exception, when the redirect cannot be followed.
        assertNull(NetworkClient.fetch(RuntimeEnvironment.getApplication(), moved));
    }
}
