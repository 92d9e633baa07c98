/*
 * Checks where the app sends each kind of link on a served links page. Scheme and app links become
 * started intents, calendar and PDF links become downloads, external pages open in one of two
 * in-app browser fragments, and a reset link restarts from the splash screen. openLinks reaches
 * the page through startApp and PageTest.click. follow finds a link's href in the page HTML,
 * clicks it and drains the main looper, so the activity it started, if any, can be read back.
 * installViewer registers a fake activity that resolves view intents for one scheme; the
 * external-browser assertion depends on the https viewer being there.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.login.ui.BrowserFragment;
import app.login.ui.BrowserNoNavFragment;
import app.login.ui.SplashFragment;
import app.resources.ids.ViewIds;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

public class LinksTest extends SiteTest {

    /** The href of the link with this text on the page shown. */
    static String href(ModuleActivity activity, String title) {
        // The pattern only matches an anchor written exactly as an href followed by the title,
        // with no other attributes. The title is quoted, so titles with parentheses or dots, such
        // as "Campus map (.pdf)", match literally.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(title) + "</a>").matcher(pageHtml(activity));
        // find takes the first matching link on the page.
        assertTrue("no link " + title, m.find());
        // Only the &amp; entity is undone, so "a?x=1&amp;y=2" becomes "a?x=1&y=2"; any other
        // entity stays as written.
        return m.group(1).replace("&amp;", "&");
    }

    /** Opens the stand-in's page of links, one of each kind. */
    ModuleActivity openLinks() {
        ModuleActivity activity = startApp();
        PageTest.click(activity, server.baseUrl("main") + "/links");
        waitFor("the links page", () -> PageTest.showing(activity, server.baseUrl("main") + "/links"));
        return activity;
    }

    /** Clicks the link on the links page and returns the activity it starts, if any. */
    static Intent follow(ModuleActivity activity, String title) {
        PageTest.click(activity, href(activity, title));
        // Idling the main looper runs any posted work, such as the start of an activity or a
        // toast, before the result is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the shadow's queue, so each follow sees only
        // what its own click started, and null when the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A device app that views URLs of the scheme. */
    static void installViewer(ModuleActivity activity, String scheme) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // The class name ends with the scheme, so each scheme gets its own component; for "tel" it
        // is "com.example.viewer.Viewtel".
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View" + scheme);
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter needs CATEGORY_DEFAULT because startActivity adds that category to implicit
        // intents, and a filter without it would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void eachKindOfLinkGoesWhereTheRouterSendsIt() {
        ModuleActivity activity = openLinks();
        for (String scheme : new String[] {"mailto", "tel", "sms", "https"}) {
            installViewer(activity, scheme);
        }
        ComponentName campus = new ComponentName("com.example.campus", "com.example.campus.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(campus);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(campus, launcher);

        assertEquals("mailto:info@example.edu?subject=Hello", follow(activity, "E-mail").getDataString());
        assertEquals("tel:+16175550100", follow(activity, "Telephone").getDataString());
        assertEquals("sms:+16175550100", follow(activity, "Text message").getDataString());
        assertEquals("market://details?id=com.google.zxing.client.android", follow(activity, "Intent URL").getDataString());
        assertEquals(campus, follow(activity, "Native app").getComponent());
        Intent browser = follow(activity, "External browser");
        assertEquals("https://www.example.org/help", browser.getDataString());
        assertEquals("com.example.viewer", browser.getComponent().getPackageName());

        // The webcal link starts no activity; it is handed to the DownloadManager instead, and its
        // last queued request is checked. startsWith leaves room for a query string after the
        // calendar path.
        assertNull(follow(activity, "Subscribe to events (webcal)"));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getUri().toString()
                .startsWith("https://localhost:" + server.port() + "/main/calendar/events.ics"));
        // The PDF link also starts nothing; the server receives the download request, and the
        // links page stays shown.
        assertNull(follow(activity, "Campus map (.pdf)"));
        waitFor("the PDF download", () -> server.lastRequest("/main/downloads/map.pdf") != null);
        assertTrue(PageTest.showing(activity, server.baseUrl("main") + "/links"));

        // an external page opens in the in-app browser, whose buttons walk its history
        String external = href(activity, "External web page");
        follow(activity, "External web page");
        waitFor("the in-app browser", () -> external.equals(pageUrl(activity)));
        BrowserFragment inApp = (BrowserFragment) activity.getCurrentPageFragment();
        // The shadow WebView does not navigate on its own, so the test pushes the history entries
        // and calls the client's callbacks the way a real WebView would.
        ShadowWebView web = shadowOf(inApp.webView);
        WebViewClient client = web.getWebViewClient();
        String story = server.baseUrl("main") + "/news/library";
        web.pushEntryToHistory(external);
        // Returning false lets the in-app browser's WebView load the site's own story itself.
        assertFalse(client.shouldOverrideUrlLoading(inApp.webView, story));
        web.pushEntryToHistory(story);
        // After onPageFinished the fragment updates its buttons: with two history entries, back is
        // enabled and forward is not.
        client.onPageFinished(inApp.webView, story);
        assertTrue(inApp.backButton.isEnabled());
        assertFalse(inApp.forwardButton.isEnabled());
        inApp.backButton.performClick();
        assertEquals(external, inApp.webView.getUrl());
        assertTrue(inApp.forwardButton.isEnabled());
        inApp.forwardButton.performClick();
        assertEquals(story, inApp.webView.getUrl());

        // Back leaves the in-app browser and returns to the links page.
        activity.onBackPressed();
        waitFor("the links page again", () -> PageTest.showing(activity, server.baseUrl("main") + "/links"));
        follow(activity, "External page inside the app");
        waitFor("the in-app page", () -> activity.getCurrentPageFragment() instanceof BrowserNoNavFragment);
        assertTrue(pageHtml(activity).contains("The new library opens its doors"));

        // kgonative://resetserver starts over from the configured root server
        activity.onBackPressed();
        waitFor("the links page again", () -> PageTest.showing(activity, server.baseUrl("main") + "/links"));
        SiteServer.RecordedRequest hello = server.lastRequest("/kurogo/hello.json");
        follow(activity, "Reset server");
        // The splash fragment is already present when follow returns, because follow idles the
        // looper.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG));
        waitFor("a new hello", () -> server.lastRequest("/kurogo/hello.json") != hello);
        waitFor("the home page", () -> PageTest.showing(activity, server.baseUrl("main") + "/home"));
    }

    @Test
    public void anInAppBrowserWithoutAnAddressGoesHome() {
        ModuleActivity activity = openLinks();
        // commitNow puts in a BrowserFragment with no URL at once, and the fragment should then
        // lead to the home page.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.content_frame, BrowserFragment.newInstance(null)).commitNow();
        waitFor("the home page", () -> PageTest.showing(activity, server.baseUrl("main") + "/home"));
    }

    @Test
    public void aSchemeNoAppHandlesGivesAToast() {
        ModuleActivity activity = openLinks();
        // No viewer is installed here, so no activity resolves and follow returns null.
        assertNull(follow(activity, "A scheme no app handles"));
        assertEquals(activity.getString(app.R.string.unsupported_scheme_error_description), ShadowToast.getTextOfLatestToast());
        assertTrue(PageTest.showing(activity, server.baseUrl("main") + "/links"));
    }
}
