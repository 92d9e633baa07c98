/*
 * Base for every app test in this package. Before each test it starts SiteServer on the port from
 * the app's kurogo_url string, so the app's requests reach it. After each test it stops that
 * server and any extra ones, waits briefly for running HTTP calls, and resets the app's static
 * state. Helpers start the app, spin the main looper until a condition holds, and read the URL and
 * HTML the current page's WebView shows.
 */
package welbemex.kurogo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.R;
import app.core.AppPrefs;
import app.dialogs.FileDownloadTask;
import app.dialogs.PermissionUtils;
import app.login.ui.BaseWebFragment;
import app.net.BaseRequest;
import app.net.HelloRequest;
import app.net.HelloTask;
import app.net.LocateSiteRequest;
import app.net.NavigationRequest;
import app.net.NetworkClient;
import app.net.RequestTask;
import app.net.WebCookieJar;
import app.navigation.UrlRouter;
import app.page.model.PageHeader;
import app.site.LocationProvider;
import app.site.SiteManager;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Runs the app under Robolectric against the site server stand-in, on the port of the app's
 * kurogo_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    /**
     * Set anew before each test. Subclasses build site URLs from it, such as baseUrl("main").
     */
    protected SiteServer server;
    /** Other servers of this machine that a test started; stopped after it. */
    private final List<HttpServer> others = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Uri.getPort gives -1 when the URL names no port, so kurogo_url must carry an explicit
        // port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.kurogo_url)).getPort();
        server = SiteServer.start(port, Paths.get(SiteServer.DEFAULT_DATA));
    }

    /**
     * The app keeps its state in statics, which live as long as its process; Robolectric keeps
     * them from one test to the next, so they are cleared here.
     */
    @After
    public void stopServer() throws InterruptedException {
        // The servers stop first, so calls still running fail fast instead of waiting on a live
        // server.
        server.stop();
        others.forEach(other -> other.stop(0));
        // Waits at most 100 rounds of 20 ms, about two seconds, for running calls to end before
        // the client they use is cleared.
        for (int i = 0; NetworkClient.client != null && NetworkClient.client.dispatcher().runningCallsCount() > 0 && i < 100; i++) {
            Thread.sleep(20);
        }
        NetworkClient.client = null;
        NetworkClient.cache = null;
        WebCookieJar.instance = null;
        WebCookieJar.cookieCache = null;
        WebCookieJar.persistor = null;
        SiteManager.baseUrl = null;
        SiteManager.siteId = null;
        SiteManager.homeUrl = null;
        SiteManager.siteTheme = null;
        SiteManager.navigationMenu = null;
        SiteManager.userMenu = null;
        SiteManager.navigationGroupLinks = null;
        SiteManager.siteHasHomeNavigation = null;
        SiteManager.messagingModuleId = null;
        SiteManager.authority = null;
        SiteManager.authFailedUrl = "";
        SiteManager.deployHash = null;
        SiteManager.stateHash = null;
        SiteManager.userMenuHash = null;
        SiteManager.navigationMenuHash = null;
        SiteManager.siteConfigHash = null;
        SiteManager.unreadMessageCount = null;
        SiteManager.siteListeners.clear();
        SiteManager.menuListeners.clear();
        AppPrefs.appUrl = null;
        AppPrefs.rootServer = null;
        AppPrefs.lastAppVersion = null;
        AppPrefs.useLegacyNavigation = null;
        AppPrefs.supportsExternalLinkAnalytics = null;
        AppPrefs.siteIdsList = null;
        AppPrefs.userAgent = null;
        HelloRequest.inProgress = false;
        HelloRequest.droppedInBackground = false;
        LocateSiteRequest.inProgress = false;
        NavigationRequest.loading = false;
        BaseRequest.pendingUrls.clear();
        UrlRouter.launchingModule = false;
        UrlRouter.returningFromLogin = false;
        UrlRouter.retrying = false;
        UrlRouter.loginPending = false;
        PageHeader.optionsCache.clear();
        LocationProvider.instance = null;
        LocationProvider.client = null;
        LocationProvider.pendingListener = null;
        LocationProvider.dialogShowing = false;
        HelloTask.pendingParams = null;
        RequestTask.pendingParams = null;
        PermissionUtils.pendingRequests.clear();
        FileDownloadTask.pendingDownloadIds.clear();
    }

    /**
     * Starts another server on this machine that answers every request with this status, Location
     * (or none) and body, and gives its URL.
     */
    protected String answering(int status, String location, String body) throws IOException {
        // Port 0 lets the system choose a free port, and the server listens on loopback only.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // body must not be null, since getBytes is called on it for every request.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        others.add(other);
        // The URL uses the port the system actually chose.
        return "http://localhost:" + other.getAddress().getPort();
    }

    /** Starts the app from its launcher and waits for the site's home page. */
    protected ModuleActivity startApp() {
        // setup runs the activity through create, start and resume, as a launcher start would.
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitFor("the home page", () -> pageUrl(activity) != null && pageUrl(activity).contains("/main/home"));
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives the app ten seconds in all. Each round idles the main looper, then checks, then
        // sleeps 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The URL of the page the current page fragment shows, or null. */
    protected static String pageUrl(ModuleActivity activity) {
        BaseWebFragment fragment = activity.getCurrentPageFragment();
        // Prefers the last URL passed to loadUrl and otherwise falls back to the base URL of the
        // last loadDataWithBaseURL. Null means no fragment, no WebView or nothing loaded yet.
        return fragment == null || fragment.webView == null ? null : shadowOf(fragment.webView).getLastLoadedUrl() != null
                ? shadowOf(fragment.webView).getLastLoadedUrl() : baseUrlOfData(fragment);
    }

    private static String baseUrlOfData(BaseWebFragment fragment) {
        return shadowOf(fragment.webView).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(fragment.webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** The HTML the current page fragment shows. */
    protected static String pageHtml(ModuleActivity activity) {
        BaseWebFragment fragment = activity.getCurrentPageFragment();
        // Assumes the page was loaded with loadDataWithBaseURL, since only that path records HTML.
        return shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
    }
}
