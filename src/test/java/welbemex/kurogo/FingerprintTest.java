/*
 * Checks fingerprint sign-in on a device prepared before each test with a secure lock screen, the
 * fingerprint feature, detected hardware, one enrolled fingerprint and a key store provider placed
 * first in the JVM's provider list. The main test logs in, accepts the opt-in, runs
 * EncryptServiceV23 by hand to store the token, then clears the session so the account page asks
 * for a login; a successful fingerprint leads through LoginActivity to a new ModuleActivity signed
 * in with the token. Other tests mark the opt-in by writing the preference key directly and cover
 * a failed fingerprint, a device without fingerprint hardware and a login answer that names no
 * authority.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.IOException;
import java.security.Security;
import java.time.Duration;

import app.core.AppPrefs;
import app.core.LoginCallback;
import app.login.ui.FingerprintOptInDialog;
import app.login.ui.LoginFragment;
import app.net.WebCookieJar;
import app.resources.ids.ViewIds;
import keystore.AndroidKeyStoreProvider;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptServiceV23;

/** Fingerprint sign-in: the opt-in after a login, the stored token, a later fingerprint. */
public class FingerprintTest extends SiteTest {
    /**
     * Kept so tests can switch hardware detection off or make an authentication succeed or fail.
     */
    ShadowFingerprintManager fingerprints;

    /** A device with a lock screen, an enrolled fingerprint and (a stand-in of) its key store. */
    @Before
    public void device() {
        // The provider list is JVM-wide, so it is removed again after each test under the name
        // "AndroidKeyStore".
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Shadow.extract gives the Robolectric shadow of the system FingerprintManager, whose
        // answers the app then sees.
        fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void optsInAfterALoginAndSignsInLaterWithTheFingerprint() throws IOException {
        ModuleActivity activity = startApp();
        LoginTest.openLoginPage(activity, "My account");
        LoginTest.click(activity, LoginTest.submit(pageHtml(activity), "alice", "wonderland")[1]);
        waitFor("the opt-in", () -> dialog(activity, FingerprintOptInDialog.logTag) != null);
        dialog(activity, FingerprintOptInDialog.logTag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button click, which includes starting the encrypt service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent encrypt;
        // Started services are consumed one by one until the encrypt service's intent is reached.
        do { // the services started so far include the page URL plugin's
            encrypt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!EncryptServiceV23.class.getName().equals(encrypt.getComponent().getClassName()));
        // Robolectric does not run started services; handleIntent runs the service's work
        // synchronously on the test thread.
        Robolectric.buildIntentService(EncryptServiceV23.class, encrypt).handleIntent();
        // The key is the prefix plus the authority followed by the host; the stored string must
        // not contain the literal word "token".
        String stored = AppPrefs.getGlobalPrefs().getString(EncryptServiceV23.KEY_PREFIX + "main_loginlocalhost", null);
        assertFalse(stored.contains("token"));
        waitFor("the account page", () -> pageHtml(activity).contains("Alice Liddell"));

        // later, with the session over, the account page asks for the login: the fingerprint
        WebCookieJar.getInstance(activity).clearSession();
        shadowOf(Looper.getMainLooper()).idle();
        LoginTest.click(activity, server.baseUrl("main") + "/account");
        // The fingerprint prompt is a dialog fragment tagged with LoginActivity.EXTRA_LOGIN.
        waitFor("the fingerprint", () -> dialog(activity, LoginActivity.EXTRA_LOGIN) != null);
        fingerprints.authenticationSucceeds();
        // Advances the main looper's clock by a second so work the app posts with a delay after
        // success also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The module starts LoginActivity, which in turn starts a ModuleActivity; each is built
        // here from the intent its predecessor started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor("the module with the page", () -> shadowOf(login).peekNextStartedActivity() != null);
        ModuleActivity signedIn = Robolectric.buildActivity(ModuleActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor("the account page", () -> pageUrl(signedIn) != null && pageHtml(signedIn).contains("Alice Liddell"));
        // The sign-in reached the server through the token API with a token parameter, not through
        // the password form.
        assertTrue(server.lastRequest("/main/login/token.json").query.contains("token="));
    }

    @Test
    public void aFailedFingerprintFallsBackToThePasswordLogin() {
        ModuleActivity activity = startApp();
        // opted in before
        AppPrefs.getGlobalPrefs().edit().putString(FingerprintOptInDialog.appendHost("main_login"), "iv").apply();
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "Sign in"));
        waitFor("the fingerprint", () -> dialog(activity, LoginActivity.EXTRA_LOGIN) != null);
        fingerprints.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = dialog(activity, LoginActivity.EXTRA_LOGIN);
        // A failed scan keeps the prompt open and shows the status text.
        assertEquals("Fingerprint not recognized", ((TextView) prompt.findViewById(ViewIds.fin_textViewStatus)).getText().toString());

        // The negative button gives up the fingerprint and opens the password form in a
        // LoginFragment.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the login form", () -> activity.getCurrentPageFragment() instanceof LoginFragment
                && pageUrl(activity) != null && pageHtml(activity).contains("<form id=\"login\""));
    }

    @Test
    public void withNoFingerprintNorDeviceLockTheLoginShowsThePasswordForm() {
        // With no hardware detected the opt-in preference is ignored and the password form opens
        // directly.
        fingerprints.setIsHardwareDetected(false);
        ModuleActivity activity = startApp();
        // opted in before
        AppPrefs.getGlobalPrefs().edit().putString(FingerprintOptInDialog.appendHost("main_login"), "iv").apply();
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "Sign in"));
        waitFor("the login form", () -> activity.getCurrentPageFragment() instanceof LoginFragment
                && pageUrl(activity) != null && pageHtml(activity).contains("<form id=\"login\""));
    }

    @Test
    public void aLoginAnswerWithoutItsAuthorityFindsTheOptInOfTheLinksAuthority() throws IOException {
        ModuleActivity activity = startApp();
        LoginTest.openLoginPage(activity, "Sign in");
        // opted in before; the return API's answer names no authority, the return link does
        AppPrefs.getGlobalPrefs().edit().putString(FingerprintOptInDialog.appendHost("main_login"), "iv").apply();
        String news = server.baseUrl("main") + "/news";
        // The JSON names returnURL and loginTokenAPI but no authority; the authority is only in
        // the return link below.
        String api = answering(200, null, "{\"response\": {\"login\": true, \"returnURL\": \"" + news + "\", \"loginTokenAPI\": \"" + news + "\"}}");

        // Uri.encode keeps the API address a single query value; the app must take main_login from
        // the link to find the opt-in and then go to the returnURL.
        LoginTest.click(activity, LoginCallback.loginReturnUri + "?_kgologin_status=1&_kgologin_action=login"
                + "&_kgologin_authority=main_login&_kgologin_return_api=" + Uri.encode(api));
        waitFor("the return URL", () -> pageUrl(activity).startsWith(news));
    }

    /**
     * Gives null when no fragment has that tag, so it can be polled before the dialog appears.
     */
    static AlertDialog dialog(ModuleActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
