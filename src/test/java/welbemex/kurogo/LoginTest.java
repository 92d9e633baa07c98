package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.text.Html;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.LoginCallback;
import app.login.ui.KgoWebFragment;
import app.login.ui.LoginFragment;
import app.navigation.UrlRouter;
import app.url.KgoUrlCreator;
import welbemex.kurogo.activity.ModuleActivity;

/** Web login: the server's login page in the login fragment, and its return to the app. */
public class LoginTest extends SiteTest {

    @Test
    public void signsInOnTheLoginPageAndShowsTheAccount() throws IOException {
        // Each test starts from the app's home page as the server serves it.
        ModuleActivity activity = startApp();
        openLoginPage(activity, "My account");

        // The form is posted outside the web view, so the test sees the raw 302 before anything
        // follows it.
        String[] answer = submit(pageHtml(activity), "alice", "wonderland");
        assertEquals("302", answer[0]);
        // The Location goes through the web view client, as a redirect would, so the app can catch
        // its own return URL.
        click(activity, answer[1]);

        waitFor("the account page", () -> pageUrl(activity).contains("/main/account")
                && pageHtml(activity).contains("Alice Liddell"));
        // The app's return request must carry the ticket the server's redirect gave it.
        assertTrue(server.lastRequest("/main/login/return.json").query.contains("ticket="));
    }

    @Test
    public void wrongPasswordGetsTheFormAgain() throws IOException {
        ModuleActivity activity = startApp();
        openLoginPage(activity, "Sign in");

        String[] answer = submit(pageHtml(activity), "alice", "queen");
        assertEquals("200", answer[0]);
        assertTrue(answer[1].contains("The user name or password is wrong."));
        // the web view shows the answer itself; the app stays on the login page
        WebView webView = activity.getCurrentPageFragment().webView;
        // Called by hand, so the client reacts to the finished page as it would on a device.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.baseUrl("main") + "/login");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentPageFragment() instanceof LoginFragment);
        assertNull(server.lastRequest("/main/login/return.json"));
        assertTrue(server.sessionUsers().isEmpty());
    }

    @Test
    public void aLoginReturnLeftBeforeItsTaskRunsIsDropped() {
        ModuleActivity activity = startApp();
        // the login fragment's task for the app's own return URL is held until the user has left
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are queued, not run, so the user can leave before the return task does its
        // work.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        UrlRouter.showLoginFragment(activity, KgoUrlCreator.INSTANCE.create(LoginCallback.loginReturnUri + "?_kgologin_status=1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentPageFragment() instanceof LoginFragment);
        // Leaves the login fragment while its task is still queued.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The default executor comes back first, so any task the queued ones start runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tasks.forEach(Runnable::run);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dropped return opens nothing: the page under the login fragment is still shown.
        assertTrue(activity.getCurrentPageFragment() instanceof KgoWebFragment);
    }

    @Test
    public void aReturnAnswerWithoutALoginStateStillOpensItsReturnUrl() throws IOException {
        ModuleActivity activity = startApp();
        openLoginPage(activity, "Sign in");
        String news = server.baseUrl("main") + "/news";
        // The answer has a return URL and a token API but no login state.
        String api = answering(200, null, "{\"response\": {\"returnURL\": \"" + news + "\", \"loginTokenAPI\": \"" + news + "\"}}");

        // The API URL is encoded because it is itself a query value of the return URL.
        click(activity, LoginCallback.loginReturnUri + "?_kgologin_action=login&_kgologin_return_api=" + Uri.encode(api));
        waitFor("the return URL", () -> pageUrl(activity).startsWith(news));
    }

    /** Clicks the link of that title on the current page and waits for the login form. */
    static void openLoginPage(ModuleActivity activity, String title) {
        click(activity, link(pageHtml(activity), title));
        // pageUrl is null until a page has loaded, so it is checked before the HTML is read.
        waitFor("the login form", () -> activity.getCurrentPageFragment() instanceof LoginFragment
                && pageUrl(activity) != null && pageHtml(activity).contains("<form id=\"login\""));
    }

    /** What the web view does with a link or a redirect: it asks its client first. */
    static void click(ModuleActivity activity, String url) {
        WebView webView = activity.getCurrentPageFragment().webView;
        // A true answer means the client handled the URL itself; only a false one loads it in the
        // web view.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The href of the link of that title in the page. */
    static String link(String html, String title) {
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(title) + "</a>").matcher(html);
        assertTrue("no link " + title, m.find());
        // The href is HTML-unescaped, so "a?x=1&amp;y=2" gives "a?x=1&y=2".
        return Html.fromHtml(m.group(1), Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * Posts the page's login form as the web view (or a browser) does: its hidden fields with the
     * user name and password. Gives the status and the redirect location, or else the body.
     */
    static String[] submit(String html, String username, String password) throws IOException {
        Matcher action = Pattern.compile("<form id=\"login\" method=\"post\" action=\"([^\"]*)\"").matcher(html);
        assertTrue(action.find());
        // The user name and password go in as given, so they must need no URL encoding.
        StringBuilder body = new StringBuilder("username=" + username + "&password=" + password + "&signin=1");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            // Each hidden value is HTML-unescaped, then URL-encoded; names are appended as they
            // are.
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(
                    Html.fromHtml(hidden.group(2), Html.FROM_HTML_MODE_LEGACY).toString(), StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Html.fromHtml(action.group(1), Html.FROM_HTML_MODE_LEGACY).toString()).openConnection();
        // The 302 and its Location are returned, not followed, so the caller can hand the redirect
        // to the web view.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Any status other than 302 reads the body; from 400 on, getInputStream throws instead.
        String rest = status == 302 ? c.getHeaderField("Location")
                : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(status), rest};
    }
}
