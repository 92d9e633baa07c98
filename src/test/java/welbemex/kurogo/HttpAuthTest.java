/*
 * Checks HTTP authentication on the staff (Basic) and vault (Digest) pages. Opening such a page
 * brings up BasicAuthDialogFragment; answer types the username and password and confirms.
 * Credentials accepted by the server are kept in CredentialAuthenticator's static maps and then
 * reused both for later requests and for the web view's own challenges for the same host and
 * realm, while a host with nothing saved is cancelled. Wrong credentials bring a new dialog and an
 * empty password leaves the same one open. Each helper idles the main looper so queued UI work has
 * run before the next step.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;

import app.login.ui.BasicAuthDialogFragment;
import app.login.ui.BrowserFragment;
import app.net.CredentialAuthenticator;
import app.resources.ids.ViewIds;
import app.url.KgoUrlCreator;
import siteserver.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

/** HTTP authentication: Basic and Digest pages ask for credentials and keep them. */
public class HttpAuthTest extends SiteTest {

    /** The credentials the app keeps live in statics, like the state SiteTest clears. */
    @After
    public void forgetCredentials() {
        // Cleared after each test because static maps would otherwise let later tests skip the
        // dialog.
        CredentialAuthenticator.credentialsByHost.clear();
        CredentialAuthenticator.credentialsByChallenge.clear();
    }

    @Test
    public void asksForBasicCredentialsRetriesAndRemembersThem() {
        ModuleActivity activity = startApp();
        openMenuRow(activity, "/staff");
        answer(waitForDialog(activity, null), "staff", "s3cret");
        waitFor("the staff page", () -> activity.getCurrentPageFragment() instanceof BrowserFragment
                && pageHtml(activity).contains("Only staff"));
        // The page's retry after the dialog reached the server with Basic credentials.
        String authorization = server.lastRequest("/main/staff").header("Authorization");
        assertTrue(authorization.startsWith("Basic "));

        // the web view's own challenge gets them for the host and realm
        WebView webView = activity.getCurrentPageFragment().webView;
        String[] given = new String[2];
        // The handler records what proceed receives; the client must answer from the credentials
        // kept for host "localhost" and realm "Staff Area".
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        }, "localhost", "Staff Area");
        assertArrayEquals(new String[] {"staff", "s3cret"}, given);
        // a challenge from another host, with nothing saved for it, is turned down
        FirstChallenge other = new FirstChallenge();
        // Nothing is saved for this host, so the client cancels instead of proceeding.
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, other, "elsewhere.example", "Other Area");
        assertTrue(other.cancelled);

        // a later request is answered without asking
        SiteServer.RecordedRequest first = server.lastRequest("/main/staff");
        openMenuRow(activity, "/staff");
        waitFor("the staff page again", () -> server.lastRequest("/main/staff") != first
                && authorization.equals(server.lastRequest("/main/staff").header("Authorization")));
        // No dialog is showing, so the kept credentials answered the challenge.
        assertNull(dialog(activity));
    }

    @Test
    public void wrongCredentialsAreAskedAgainAndDigestIsAnswered() {
        ModuleActivity activity = startApp();
        openMenuRow(activity, "/staff");
        AlertDialog first = waitForDialog(activity, null);
        answer(first, "staff", "guess");
        // The server rejects the wrong password and a new dialog appears; passing the first one
        // excludes it from the wait.
        AlertDialog again = waitForDialog(activity, first);
        // Cancelling clears the failed attempt before the Digest page is tried.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        openMenuRow(activity, "/vault");
        answer(waitForDialog(activity, null), "keeper", "vault-key");
        waitFor("the vault", () -> activity.getCurrentPageFragment() instanceof BrowserFragment
                && pageHtml(activity).contains("Behind HTTP Digest"));
        assertTrue(server.lastRequest("/main/vault").header("Authorization").startsWith("Digest "));
    }

    @Test
    public void anEmptyPasswordKeepsTheDialogOpen() {
        ModuleActivity activity = startApp();
        openMenuRow(activity, "/staff");
        AlertDialog asked = waitForDialog(activity, null);
        // With an empty password the same dialog instance stays open and no request is sent.
        answer(asked, "staff", "");
        assertSame(asked, dialog(activity));
        answer(asked, "staff", "s3cret");
        waitFor("the staff page", () -> activity.getCurrentPageFragment() instanceof BrowserFragment
                && pageHtml(activity).contains("Only staff"));
    }

    @Test
    public void aPageChallengeWithNoCredentialsIsCancelled() {
        ModuleActivity activity = startApp();
        WebView webView = activity.getCurrentPageFragment().webView;
        // A fresh app has nothing kept for localhost, so the challenge is cancelled.
        FirstChallenge challenge = new FirstChallenge();
        shadowOf(webView).getWebViewClient().onReceivedHttpAuthRequest(webView, challenge, "localhost", "Staff Area");
        assertTrue(challenge.cancelled);
    }

    /** The web view's handler of a first challenge: saved credentials may be used; it notes a cancel. */
    static class FirstChallenge extends HttpAuthHandler {
        boolean cancelled;

        /**
         * Returning true tells the web view client it may answer with stored credentials.
         */
        @Override
        public boolean useHttpAuthUsernamePassword() {
            return true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Opens a row of the navigation menu (Staff area, Vault). */
    void openMenuRow(ModuleActivity activity, String path) {
        activity.openMenuUrl(KgoUrlCreator.INSTANCE.create(server.baseUrl("main") + path));
        // Runs the menu's queued navigation so the request and any dialog follow before the caller
        // waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog(ModuleActivity activity) {
        BasicAuthDialogFragment fragment = (BasicAuthDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BasicAuthDialogFragment.TAG);
        // A fragment without a dialog or with a dismissed one counts as none, so a closed dialog
        // is never returned.
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()
                ? null : (AlertDialog) fragment.getDialog();
    }

    /** Waits for the credentials dialog (another one than the one given). */
    static AlertDialog waitForDialog(ModuleActivity activity, AlertDialog not) {
        // The excluded dialog is compared by identity; null excludes nothing, so any showing
        // dialog matches.
        waitFor("the credentials dialog", () -> dialog(activity) != null && dialog(activity) != not);
        return dialog(activity);
    }

    static void answer(AlertDialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(ViewIds.basic_auth_username_text)).setText(username);
        ((EditText) dialog.findViewById(ViewIds.basic_auth_password_text)).setText(password);
        // The positive button sends the credentials; the idle lets the dialog's handling run
        // before the caller checks the result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
