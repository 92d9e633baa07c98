/*
 * Completes a login, either from an intent holding a pending login URL under TAG or from a deep
 * link whose parameters sit in the data URI. onResume picks the parameters, requires a stored
 * preference for the login authority, and starts LoginTask. LoginTask, off the main thread,
 * decrypts a token for the authority, adds it and parameters taken from pendingUrl to the extras,
 * and passes them to LoginHandler. onLoginResult then starts the next module on the UI thread and
 * clears the static pendingUrl.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.connectivity.NetworkAwareActivity;
import app.core.AppPrefs;
import app.dialogs.LoginUtils;
import app.login.ui.FingerprintOptInDialog;
import app.navigation.UrlRouter;
import app.net.LoginHandler;
import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginActivity extends NetworkAwareActivity implements LoginHandler.LoginListener {
    public static final String TAG = LoginActivity.class.getSimpleName();
    /** Marks the module intent that a finished login starts; also the fingerprint dialog's tag. */
    public static final String EXTRA_LOGIN = "login";
    /**
     * Static, so it is shared with LoginTask and across instances; set in onResume, read in
     * LoginTask, cleared in onLoginResult.
     */
    public static String pendingUrl = null;
    /**
     * The _kgologin_authority query parameter of pendingUrl; LoginTask reads it through
     * getAuthority.
     */
    public String authority;
    /**
     * Checked only on the path without a TAG extra, so that path starts LoginTask once per intent;
     * onNewIntent clears it.
     */
    public boolean handled = false;
    public SharedPreferences preferences;

    public static class LoginTask extends AsyncTask<LoginActivity, Void, Void> {
        public final Bundle extras;

        public LoginTask(Bundle bundle) {
            this.extras = bundle;
        }

        @Override
        public Void doInBackground(LoginActivity... loginActivityArr) {
            LoginActivity loginActivity = loginActivityArr[0];
            UrlRouter.launchingModule = false;
            // Only a return carrying a pending login URL gets a decrypted token and the from and
            // referer parameters; other extras reach LoginHandler unchanged.
            if (this.extras.containsKey(LoginActivity.TAG)) {
                String decryptToken;
                // API 23 and later use EncryptServiceV23, which takes only the authority; older
                // versions also pass the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decryptToken = EncryptServiceV23.decryptToken(LoginActivity.getAuthority(loginActivity));
                } else {
                    decryptToken = EncryptService.decryptToken(loginActivity, LoginActivity.getAuthority(loginActivity));
                }
                this.extras.putString("_kgologin_return_api", decryptToken);
                // Reads the static pendingUrl; if it does not parse, the from and referer
                // parameters are left out.
                KgoUrlRef loginUrl = KgoUrlCreator.INSTANCE.create(LoginActivity.pendingUrl);
                if (loginUrl != null) {
                    // Each parameter is copied in decoded form, and only when present.
                    if (loginUrl.hasParam("_kgologin_from_url")) {
                        this.extras.putString("_kgologin_from_url", LoginUtils.getDecodedParam(loginUrl, "_kgologin_from_url"));
                    }
                    if (loginUrl.hasParam("_kgologin_referer_url")) {
                        this.extras.putString("_kgologin_referer_url", LoginUtils.getDecodedParam(loginUrl, "_kgologin_referer_url"));
                    }
                }
            }
            // LoginHandler gets the possibly enriched extras plus the preferences loaded in
            // onResume.
            new LoginHandler(loginActivity, this.extras, loginActivity.preferences).handleReturn();
            return null;
        }
    }

    public static String getAuthority(LoginActivity activity) {
        return activity.authority;
    }

    @Override
    public void finish() {
        super.finish();
        // Closes with a fade instead of the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutRes.activity_login);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Merges the new extras into the current intent so onResume reads them, and clears handled
        // so the new intent can be processed.
        if (extras != null) {
            getIntent().putExtras(extras);
        }
        this.handled = false;
    }

    @Override
    public void onResume() {
        // Loaded before the checks below and before LoginTask reads them.
        this.preferences = AppPrefs.getGlobalPrefs();
        super.onResume();
        if (findViewById(ViewIds.loginLoader) != null) {
            findViewById(ViewIds.loginLoader).setVisibility(View.VISIBLE);
        }
        // A deep link (the login return) carries its parameters in the data URI, not in extras.
        Bundle extras = getIntent().getData() != null ? LoginUtils.parseExtrasFromUrl(getIntent().getDataString()) : getIntent().getExtras();
        // An empty pending URL fails the login at once, which shows a generic error and goes to
        // the home URL.
        if (extras != null && extras.containsKey(TAG)) {
            pendingUrl = extras.getString(TAG);
            if (TextUtils.isEmpty(pendingUrl)) {
                onLoginResult(null, false);
                return;
            }
            KgoUrl loginUrl = KgoUrlCreator.INSTANCE.create(pendingUrl);
            if (loginUrl != null) {
                this.authority = loginUrl.getQueryParam("_kgologin_authority");
                // No stored entry for the authority's fingerprint key also fails the login; a URL
                // that does not parse skips this check and goes on to LoginTask.
                if (!this.preferences.contains(FingerprintOptInDialog.appendHost(this.authority))) {
                    onLoginResult(null, false);
                    return;
                }
            }
        } else if (this.handled || !LoginHandler.handleAction(UrlRouter.isKeyguardSecure(this), this, extras, this.preferences)) {
            // Without TAG, nothing runs if this intent was already handled or
            // LoginHandler.handleAction declines it.
            return;
        }
        this.handled = true;
        new LoginTask(extras).execute(new LoginActivity[]{this});
    }

    public static Intent createIntent(Context context, String str) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(TAG, str);
        return intent;
    }

    @Override
    public void onLoginResult(final String message, final boolean startNow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty message means failure: a short error toast, then the home URL through
                // startModuleAfterLogin; otherwise startNow picks startModule or
                // startModuleAfterLogin for the message.
                if (TextUtils.isEmpty(message)) {
                    Toast.makeText(LoginActivity.this, StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
                    UrlRouter.startModuleAfterLogin(LoginActivity.this, SiteManager.homeUrl);
                } else if (startNow) {
                    UrlRouter.startModule(LoginActivity.this, message);
                } else {
                    UrlRouter.startModuleAfterLogin(LoginActivity.this, message);
                }
            }
        });
        // Cleared on the calling thread at once, while the Runnable may run later; the Runnable
        // uses only message and startNow.
        pendingUrl = null;
    }
}
