/*
 * Opens a login URL in a browser custom tab and closes itself when the user comes back. onResume
 * opens the tab once, from the LoginActivity.TAG extra, and sets loginStarted; a later resume, or
 * one without that extra, sets RESULT_CANCELED and finishes. onStart and onStop bind and unbind
 * the custom tabs service through tabSession. openCustomTab builds the custom tab VIEW intent by
 * hand and falls back to IntentHelper.openUrl when no custom tab package is found.
 */
package welbemex.kurogo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import app.customtabs.CustomTabsHelper;
import app.customtabs.CustomTabsManager;
import app.dialogs.IntentHelper;
import app.dialogs.LoginUtils;
import app.resources.ids.ColorIds;
import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import app.site.SiteTheme;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

public class TabLoginActivity extends AppCompatActivity {
    public static final String TAG = TabLoginActivity.class.getSimpleName();
    /** Request code of the login started in this activity; ModuleActivity ends its loaders on the result. */
    public static final int LOGIN_REQUEST_CODE = 31;
    /** The request code of the same login started from the fingerprint dialog's password button. */
    public static final int PASSWORD_LOGIN_REQUEST_CODE = LOGIN_REQUEST_CODE;
    public static int timeoutSeconds = 30;
    /**
     * True once the tab has been opened, so returning to this screen ends it; nothing resets it,
     * not even onNewIntent.
     */
    public boolean loginStarted = false;
    /**
     * Created in onCreate; its connection and client are cleared in onStop.
     */
    public CustomTabsManager tabSession;

    /** Holds the URL to open in a custom tab. */
    public static class UrlHolder implements CustomTabsManager.Listener {
        /**
         * Passed to IntentHelper.openUrl when no custom tab browser is available.
         */
        public final String url;

        public UrlHolder(String str) {
            this.url = str;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutRes.activity_login);
        this.tabSession = new CustomTabsManager();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Merges new extras into the current intent; since loginStarted stays true, the next
        // onResume still finishes.
        if (intent.getExtras() != null) {
            getIntent().putExtras(intent.getExtras());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (findViewById(ViewIds.loginLoader) != null) {
            findViewById(ViewIds.loginLoader).setVisibility(View.VISIBLE);
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey(LoginActivity.TAG) || this.loginStarted) {
            // The current intent is returned as the result data with RESULT_CANCELED.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        openCustomTab(extras.getString(LoginActivity.TAG));
        // Set after the URL is opened, including through the IntentHelper fallback.
        this.loginStarted = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.tabSession.bindToService(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CustomTabsManager customTabsManager = this.tabSession;
        // Unbinds only if a connection exists, and clears it so a later onStop does not unbind
        // again.
        if (customTabsManager.connection != null) {
            unbindService(customTabsManager.connection);
            customTabsManager.client = null;
            customTabsManager.connection = null;
        }
    }

    public static Intent createIntent(ModuleActivity moduleActivity, KgoUrlRef kgoUrlRef) {
        Intent intent = new Intent(moduleActivity, TabLoginActivity.class);
        // The extra holds the login request string built by LoginUtils.prepareLoginRequest.
        intent.putExtra(LoginActivity.TAG, LoginUtils.prepareLoginRequest(moduleActivity, kgoUrlRef));
        return intent;
    }

    public void openCustomTab(String str) {
        KgoUrl loginUrl = KgoUrlCreator.INSTANCE.create(str);
        // A parseable login URL is replaced by its full form; otherwise the string is used as
        // given.
        if (loginUrl != null) {
            str = loginUrl.getFullUrl();
        }
        SiteTheme siteTheme = SiteManager.getSiteTheme();
        Intent intent = new Intent("android.intent.action.VIEW");
        Bundle bundle = new Bundle();
        // Putting the session key, here with a null binder, marks the VIEW intent as a custom tab
        // request.
        bundle.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(bundle);
        // The toolbar color comes from the site theme, or the default navbar color when no theme
        // is set.
        intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR",
                siteTheme != null ? siteTheme.navbarBackgroundColor : getResources().getColor(ColorIds.defaultNavbarBackgroundColor));
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", CustomTabsIntent.SHOW_PAGE_TITLE);
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        Uri parse = Uri.parse(str);
        UrlHolder urlHolder = new UrlHolder(str);
        String packageName = CustomTabsHelper.getPackageName(this);
        // With no package that supports custom tabs, the URL opens through IntentHelper and none
        // of the extras built above are used.
        if (packageName == null) {
            IntentHelper.openUrl(this, urlHolder.url);
            return;
        }
        // Pinning the package sends the intent to the browser chosen by CustomTabsHelper.
        intent.setPackage(packageName);
        intent.setData(parse);
        ContextCompat.startActivity(this, intent, null);
    }
}
