/*
 * Drives the app's requests into failing servers and checks how each failure shows. The first test
 * stops SiteTest's running server, then starts a new one on the same port and assigns it back to
 * the shared server field, so the later lastRequest check asks the restarted server. The second
 * test points the site at a throwaway local HttpServer that answers every path with an HTML page,
 * and stops it in a finally block whatever the assertions do.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import app.core.AppPrefs;
import app.resources.ids.StringIds;
import app.site.SiteManager;
import app.url.KgoUrlCreator;
import siteserver.SiteServer;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/** What the requests do when the server is gone, answers with an error status, or answers no JSON. */
public class RequestErrorsTest extends SiteTest {

    @Test
    public void unreachableServerFailsTheCallsAndLetsThemBeSentAgain() throws IOException {
        // The app starts while the server is still up, and the port is saved before stopping it so
        // the restarted server listens where the app's site URL already points.
        ModuleActivity activity = startApp();
        int port = server.port();
        server.stop();

        // A login return bundle built by hand carries only the return API URL, on the server that
        // is now stopped, so handleReturn's call fails to connect.
        Bundle login = new Bundle();
        login.putString("_kgologin_return_api", server.baseUrl("main") + "/login/return.json?action=login");
        new LoginHandler(activity, login, AppPrefs.getGlobalPrefs()).handleReturn();
        waitFor("the error alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With no answer to read a message from, the alert shows the generic error description.
        assertEquals(activity.getString(StringIds.generic_error_description), message(ShadowDialog.getLatestDialog()));

        // An empty pendingUrls means the failed call no longer counts as in flight; the server
        // comes back only after that, so the request it sees next can only come from the second
        // send.
        new SitesRequest().send();
        waitFor("the failed call", () -> BaseRequest.pendingUrls.isEmpty());
        // Restarts on the saved port with the default data and replaces the shared server
        // reference.
        server = SiteServer.start(port, Paths.get(SiteServer.DEFAULT_DATA));
        new SitesRequest().send();
        waitFor("the same request once the server is back", () -> server.lastRequest("/main/kurogo/sites.json") != null);
    }

    @Test
    public void answerThatIsNotJsonStoresNothing() throws IOException {
        // a server that is no site server, like a network's sign-in portal: a web page for every path
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with an HTML body, so the HTTP exchange succeeds and only the
        // JSON parse can fail.
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to the network</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // sendResponseHeaders takes the exact body length before the body is written, and
            // close ends the response.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        try {
            // The portal was bound to port 0, which lets the system pick a free port, so the real
            // port is read back from its address before the app's site is switched there.
            SiteManager.switchApp(KgoUrlCreator.INSTANCE.create("http://localhost:" + portal.getAddress().getPort()));
            SiteConfigRequest request = new SiteConfigRequest();
            request.send();
            // The wait ends once the request's parser exists and has recorded an error.
            waitFor("the parse error", () -> request.parser != null && request.parser.error != null);

            assertEquals(RuntimeEnvironment.getApplication().getString(StringIds.error_json_parse), request.parser.error.title);
            // siteTheme is still null, so nothing from the HTML answer was kept as site
            // configuration.
            assertNull(SiteManager.siteTheme);
        } finally {
            // stop(0) shuts the portal down without waiting for open exchanges.
            portal.stop(0);
        }
    }

    private static String message(android.app.Dialog alert) {
        // android.R.id.message is the platform view in which AlertDialog shows its message text.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }
}
