/*
 * Checks the requests of a signed-in device against SiteTest's server. signIn posts the server's
 * login form directly over HttpURLConnection and reads the redirect it answers with. The Location
 * of that redirect carries the _kgologin_* values, which one test hands to LoginHandler as a
 * sign-in page would and another fetches directly so the server sets its session cookie. Each test
 * starts the app first, so the site and its server are in place before any request.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.core.AppPrefs;
import app.core.LoginCallback;
import app.dialogs.LoginUtils;
import app.site.SiteManager;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/** The requests of a signed-in device: push registration, the login return call and the session cookie. */
public class SessionRequestsTest extends SiteTest {

    @Test
    public void pushRegistrationRegistersAndUnregistersTheToken() {
        ModuleActivity activity = startApp();
        // Starting the app sends the push registration by itself, and the stored pass key
        // appearing marks it done.
        waitFor("the registration", () -> AppPrefs.getGlobalString("notifications.pass_key", null) != null);
        // The server must hold exactly one token, the same one the app stored.
        assertEquals(Collections.singletonList(AppPrefs.getGlobalString("notifications.gcm.token", null)),
                server.registeredTokens());

        // Unregistering with the same activity must empty the server's token list.
        new PushRegistrationRequest(activity, "unregister").send();
        waitFor("the unregistration", () -> server.registeredTokens().isEmpty());
    }

    @Test
    public void loginReturnCallOpensTheReturnUrl() throws IOException {
        ModuleActivity activity = startApp();
        // parseExtrasFromUrl turns the redirect URL's query into the bundle that LoginHandler
        // reads.
        new LoginHandler(activity, LoginUtils.parseExtrasFromUrl(signIn("alice", "wonderland").toString()),
                AppPrefs.getGlobalPrefs()).handleReturn();

        // handleReturn ends by opening the return URL in the page, and a prefix match on /account
        // allows any query after it.
        waitFor("the account page", () -> pageUrl(activity).startsWith(server.baseUrl("main") + "/account"));
        assertTrue(pageHtml(activity).contains("Signed in as Alice Liddell"));
    }

    @Test
    public void sessionCookieGoesBackOnTheNextRequest() throws IOException {
        startApp();
        Uri answer = signIn("bob", "builder");
        // Calling the return API directly is what makes the server set the session cookie; the
        // response is closed at once because its body is not read.
        NetworkClient.fetch(RuntimeEnvironment.getApplication(), answer.getQueryParameter("_kgologin_return_api")).close();
        shadowOf(Looper.getMainLooper()).idle(); // WebCookieJar keeps it in the WebView's CookieManager, on the UI thread

        new MenuRequest("user").send();
        // The user menu can show the signed-in user's name only if the server recognised the
        // session from the cookie.
        waitFor("bob's user menu", () -> SiteManager.userMenu != null
                && "Bob Builder".equals(SiteManager.userMenu.getSections().get(0).heading));
        // The cookie header of the menus request must carry KGOSESSID.
        assertTrue(server.lastRequest("/main/kurogo/menus.json").header("Cookie").contains("KGOSESSID="));
    }

    /**
     * Posts the stand-in's login form as its page would, and returns where the server sends the
     * app back: its login return URL with the _kgologin_* answer.
     */
    private Uri signIn(String username, String password) throws IOException {
        HttpURLConnection login = (HttpURLConnection) new URL(server.baseUrl("main") + "/login").openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        login.setInstanceFollowRedirects(false);
        // setDoOutput makes the connection send a request body, which makes it a POST.
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            // Only the return URL is encoded, so usernames and passwords passed here must not
            // contain & or =.
            out.write(("username=" + username + "&password=" + password + "&_kgologin_native_return_url="
                    + Uri.encode(LoginCallback.loginReturnUri)).getBytes(StandardCharsets.UTF_8));
        }
        // The login must answer with a redirect, and its Location is then parsed as the app's
        // return URI.
        assertEquals(302, login.getResponseCode());
        return Uri.parse(login.getHeaderField("Location"));
    }
}
