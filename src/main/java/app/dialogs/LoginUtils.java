/*
 * Helpers for the login flow, which travels through query parameters whose names contain
 * "_kgologin_". Some methods test a URL for login markers or copy its parameters into a Bundle.
 * Others read the login status, or URL-decode single values. prepareLoginRequest is the entry
 * point: it saves the starting URL, calls resolveRefererUrl and adds the missing referer and
 * return-URL parameters. These steps share state in global preferences and a loginLoader tag on
 * the activity toolbar. clearLoginKey removes stored credentials for a namespace.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.AppPrefs;
import app.core.LoginCallback;
import app.login.ui.FingerprintOptInDialog;
import app.login.ui.KgoWebFragment;
import app.login.ui.LoginFragment;
import app.navigation.UrlRouter;
import app.resources.ids.ViewIds;
import app.url.KgoUrl;
import app.url.MutableKgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;

public class LoginUtils {

    /**
     * The context value is compared without regard to case, so "INTERNAL" also counts as a native
     * browser login.
     */
    public static boolean isNativeBrowserLogin(KgoUrlRef kgoUrl) {
        return (kgoUrl != null
                && (kgoUrl.hasParam("_kgologin_native_browser_context"))
                && (kgoUrl.getQueryParam("_kgologin_native_browser_context")).equalsIgnoreCase("internal"));
    }

    public static boolean isLoginAction(KgoUrlRef kgoUrl) {
        return kgoUrl != null && kgoUrl.hasParam("_kgologin_action") && "login".equals(kgoUrl.getQueryParam("_kgologin_action"));
    }

    public static Bundle extractLoginExtras(KgoUrlRef kgoUrl) {
        Bundle bundle = new Bundle();
        // Keys are matched by substring, not prefix, so any key containing "_kgologin_" anywhere
        // is copied.
        for (String key : kgoUrl.getAllParams().keySet()) {
            if (key.contains("_kgologin_")) {
                bundle.putString(key, kgoUrl.getQueryParam(key));
            }
        }
        return bundle;
    }

    /**
     * Copies every query parameter, login-related or not. A parse failure is logged and gives an
     * empty Bundle, or one that is partly filled.
     */
    public static Bundle parseExtrasFromUrl(String address) {
        Bundle extras = new Bundle();
        try {
            KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(address);
            if (kgoUrl != null) {
                for (String key : kgoUrl.getAllParams().keySet()) {
                    extras.putString(key, kgoUrl.getQueryParam(key));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("f", "error parsing extras");
        }
        return extras;
    }

    /**
     * Checks if login action is present on URL.
     * @param kgoUrl the URL to check
     * @return boolean
     */
    public static boolean hasLoginAction(KgoUrlRef kgoUrl) {
        return kgoUrl != null && kgoUrl.hasParam("_kgologin_action");
    }

    public static boolean isLoginUrl(String url) {
        KgoUrlRef kgoUrl = KgoUrlCreator.INSTANCE.create(url);
        return hasLoginAction(kgoUrl);
    }

    /**
     * Only a status of exactly 1 counts as success. A missing key or a null value gives false. A
     * non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public static boolean isLoginSuccess(Bundle extras) {
        String statusKey = "_kgologin_status";
        if (extras.containsKey(statusKey)) {
            String statusVal = extras.getString(statusKey);
            int status = statusVal != null ? Integer.valueOf(statusVal) : 0;

            return (status == 1);
        }
        return false;
    }
    /**
     * Mutates kgoUrl by adding the referer and native return parameters when they are missing. In
     * that case it must be a MutableKgoUrl, or the cast fails. The returned full URL includes
     * those additions.
     */
    public static String prepareLoginRequest(ModuleActivity moduleActivity, KgoUrlRef kgoUrl) {

        SharedPreferences.Editor editor = AppPrefs.getGlobalPrefs().edit();
        String fromUrl = kgoUrl.getQueryParam("_kgologin_from_url");
        SharedPreferences.Editor fromUrlEditor = AppPrefs.getGlobalPrefs().edit();

        // remember the URL that started the login flow
        if (!TextUtils.isEmpty(fromUrl)) {
            fromUrlEditor.putString("_kgologin_from_url", fromUrl).apply();
            // The toolbar tag records, for other code, whether a from-URL login is in progress.
            // Here it is set to true, and it is cleared in the else branch.
            moduleActivity.getToolbar().setTag(ViewIds.loginLoader, true);

        } else {
            fromUrlEditor.remove("_kgologin_from_url").apply();
            moduleActivity.getToolbar().setTag(ViewIds.loginLoader, null);
        }

        // Called for its side effects as well: it updates or clears the stored referer and may set
        // the loader tag.
        String referURL = LoginUtils.resolveRefererUrl(moduleActivity, kgoUrl);

        // An existing referer parameter is never overwritten. The stored copy is only cleared when
        // resolution found nothing.
        if (!kgoUrl.hasParam("_kgologin_referer_url")) {
            ((MutableKgoUrl) kgoUrl).addParam("_kgologin_referer_url", referURL);

        } else if (referURL == null || referURL.isEmpty()) {
            editor.remove("_kgologin_referer_url").apply();
            Log.w("e.a.x.f", "refer url empty");
        }

        // URL that brings the login result back into the app
        if (!kgoUrl.hasParam("_kgologin_native_return_url")) {

            // Internal native-browser logins return through the fixed callback URI. All others get
            // an intent: URI with the "kurogo" scheme and this app's package, so only this app
            // receives the result.
            if (LoginUtils.isNativeBrowserLogin(kgoUrl)) {
                // TODO: dynamic package from app config
                String nativeReturn = LoginCallback.loginReturnUri;
                ((MutableKgoUrl) kgoUrl).addParam("_kgologin_native_return_url", nativeReturn);

            } else {
                String nativeReturn = LogUtils.builder("intent://auth/#Intent;scheme=kurogo;package=").append(AppPrefs.getAppPackage()).append(";end").toString();
                ((MutableKgoUrl) kgoUrl).addParam("_kgologin_native_return_url", nativeReturn);
            }
        }

        return kgoUrl.getFullUrl();
    }


    /**
     * Returns null when the key is absent or decoding fails. URLDecoder also turns "+" into a
     * space, so for example "a+b%21" decodes to "a b!".
     */
    public static String getDecodedExtra(Bundle bundle, String key) {
        String value = null;
        if (bundle.containsKey(key)) {
            try {
                value = URLDecoder.decode(bundle.getString(key), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("f", "error decoding " + bundle.getString(key));
            }
        }
        return value;
    }

    public static String getDecodedParam(KgoUrlRef kgoUrl, String key) {
        String value = null;
        if (kgoUrl.hasParam(key)) {
            try {
                value = URLDecoder.decode(kgoUrl.getQueryParam(key), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("f", "error decoding " + kgoUrl.getQueryParam(key));
            }
        }
        return value;
    }


    /**
     * Finds the page the user came from, stores it under "_kgologin_referer_url" and returns it.
     * It returns "" when there is none. Lookup order: the navigation parent, then the fragment's
     * "url" argument, then the web fragment's page URL.
     */
    public static String resolveRefererUrl(ModuleActivity activity, KgoUrlRef kgoUrl) {

        SharedPreferences.Editor editor = AppPrefs.getGlobalPrefs().edit();
        Fragment moduleFragment = activity.getCurrentPageFragment();

        int stackCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        String referURL = "";

        boolean customURLContext = UrlRouter.launchingModule;

        // With an empty back stack, and not already on the login page, there is nothing to return
        // to. The stored referer is cleared, the loader tag is set and "" is returned early.
        if (stackCount == 0 && !(moduleFragment instanceof LoginFragment)) {
            editor.remove("_kgologin_referer_url").apply();
            activity.getToolbar().setTag(ViewIds.loginLoader, true);
            return referURL;

        } else if (customURLContext) {
            // the intent has launched a custom module; ignore the navigation context.
            editor.remove("_kgologin_referer_url").apply();
        }


        if (moduleFragment != null) {

            if (kgoUrl.hasParam("_kgourl_navigationparent")) {

                KgoUrl navParent = UrlRouter.getNavigationParent(kgoUrl);

                if (navParent != null) {
                    referURL = navParent.getFullUrl();
                }
            }


            // fall back to the fragment's url argument, then to the fragment's page url
            if (TextUtils.isEmpty(referURL)) {
                Bundle fragmentArgs = moduleFragment.getArguments();

                if (fragmentArgs != null && fragmentArgs.containsKey("url")) {
                    referURL = fragmentArgs.getString("url");

                } else {
                    // This cast assumes that a fragment without a "url" argument is a
                    // KgoWebFragment. Any other type throws ClassCastException here.
                    KgoUrl fragmentUrl = UrlRouter.getFragmentUrl((KgoWebFragment) moduleFragment);

                    if (fragmentUrl != null) {
                        referURL = fragmentUrl.getFullUrl();
                    }
                }
            }
        }

        // Only non-empty results are stored. An empty result leaves any earlier stored value in
        // place, unless a branch above removed it.
        if (!TextUtils.isEmpty(referURL)) {
            editor.putString("_kgologin_referer_url", referURL).apply();
        }

        LogUtils.logDebug("refer is: ", referURL);

        return referURL;
    }


    /**
     * The stored key is the namespace with the host appended. The encrypted copy uses that key
     * with a TAG prefix, and the prefix depends on the API level. Only the prefix matching the
     * running API level is removed. The edits are written asynchronously with apply.
     */
    public static void clearLoginKey(SharedPreferences prefs, String namespace) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        namespace = FingerprintOptInDialog.appendHost(namespace);
        prefsEditor.remove(namespace);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            prefsEditor.remove(EncryptServiceV23.TAG + namespace);
        } else {
            prefsEditor.remove(EncryptService.TAG + namespace);
        }
        prefsEditor.apply();
    }
}
