/*
 * Routes the app's URLs to native handlers, or reports that a URL should be loaded as a page in a
 * web fragment. routeUrl checks a URL's kind in a fixed order: site or app switches, contacts,
 * native apps, logins, intents, downloads, external links, then activity plugins. When routeUrl
 * returns false, its callers (openUrl, routeToUrl, navigate) pass the URL to PageLoader.
 * handleScheme covers raw schemes, including kgobridge commands from the web view, which run on
 * the UI thread, and a kgonative reset that clears stored preferences. Login goes through
 * handleAuthenticatedUrl, promptLogin and handleLoginUrl, and back navigation works on the support
 * FragmentManager back stack, whose entries are named by URL string.
 */
package app.navigation;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import webbridge.command.AlertCommand;
import webbridge.command.CalendarEventCommand;
import webbridge.command.ContactCommand;
import webbridge.command.LocationCommand;
import webbridge.command.NativeCommand;
import webbridge.command.PluginCapabilitiesCommand;
import webbridge.command.PluginLaunchCommand;
import webbridge.command.ShareCommand;
import webbridge.command.UnsupportedBridgeCommand;
import app.connectivity.NetworkAwareActivity;
import app.core.AppPrefs;
import app.core.LoginCallback;
import app.core.PluginRegistry;
import app.error.KurogoError;
import app.net.HelloTask;
import app.net.LocateSiteRequest;
import app.net.NetworkClient;
import app.net.PushRegistrationRequest;
import app.net.SitesRequest;
import app.page.model.Link;
import app.plugin.ActivityPlugin;
import app.plugin.Plugin;
import app.site.SiteManager;
import app.login.ui.BaseWebFragment;
import app.login.ui.FingerprintDialogFragment;
import app.login.ui.FingerprintOptInDialog;
import app.login.ui.KgoWebFragment;
import app.login.ui.LoginFragment;
import app.login.ui.SplashFragment;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.url.MutableKgoUrl;
import app.dialogs.AlertDialogs;
import app.dialogs.FileDownloadTask;
import app.dialogs.IntentHelper;
import app.dialogs.LoginUtils;
import app.dialogs.UrlUtils;
import app.dialogs.VersionUtils;
import app.webclient.BaseWebClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;

import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Centralized router for URL-based navigation in the app.
 * 
 * Handles:
 * - URL routing and resolution
 * - Login and authentication handling
 * - WebBridge communication (kgobridge:// scheme)
 * - Special URL schemes (kgonative://, webcal, tel, mailto, etc.)
 * - Site switching and resetting
 * - File downloads and mime type handling
 * - Back stack management
 * 
 * This is a utility class with static methods.
 */
public class UrlRouter {
    
    /**
     * Log tag for most of the messages here; a few calls log under other literal tags.
     */
    private static final String TAG = "e.a.t.b.d";
    
    /**
     * Only cleared in this class: after a module activity is started, a login fragment is shown or
     * a pending URL is loaded.
     */
    public static volatile boolean launchingModule;
    /**
     * Read by navigate; while true, navigate never shows the bottom loader before loading a page.
     */
    public static volatile boolean skipLoader;
    /**
     * Written through setReturningFromLogin and not read in this class.
     */
    public static volatile boolean returningFromLogin;
    public static volatile boolean isReturningFromLogin;
    /** A page load being retried (after a login or a fragment load); cleared once it renders or fails. */
    public static volatile boolean retrying;
    /** A login that is open and not yet answered; cancelling the fingerprint dialog clears it. */
    public static volatile boolean loginPending;
    
    /**
     * Leaves the current app. It clears the cached app-level AppPrefs fields, sends a push
     * unregister request, and then lets SiteManager.switchApp decide whether the splash screen
     * must be shown. When it must, appActivity has to be a ModuleActivity, because it is cast to
     * one for showSplash.
     */
    public static void unregister(final AppCompatActivity appActivity, final KgoUrlRef url) {
        // Nulling these static fields first means no value from the app being left stays cached
        // once switchApp runs.
        AppPrefs.appUrl = null;
        AppPrefs.lastAppVersion = null;
        AppPrefs.useLegacyNavigation = null;
        AppPrefs.siteIdsList = null;
        AppPrefs.supportsExternalLinkAnalytics = null;
        AppPrefs.rootServer = null;

        // unregister the push notification device
        new PushRegistrationRequest(appActivity, "unregister").send();

        // switchApp's boolean alone decides whether the content frame is replaced by the splash
        // fragment.
        boolean startSplashScreen = SiteManager.switchApp(url);

        if (startSplashScreen) {
            showSplash((ModuleActivity) appActivity);
        }
    }
    
    /**
     * Restarts ModuleActivity at the login return address in a cleared task and closes the calling
     * activity. It differs from startModule only in the login extra that it may add.
     */
    public static void startModuleAfterLogin(final AppCompatActivity appActivity,
            String loginReturnAddress) {
        Intent intent = ModuleActivity.createUrlIntent(appActivity,
            loginReturnAddress);

        Bundle bundle = appActivity.getIntent().getExtras();
        // The login extra is added only when the current intent has extras and none of them is
        // "_kgologin_from_url"; an intent without any extras gets no login extra.
        if (bundle != null && !bundle.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.EXTRA_LOGIN, "true");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        appActivity.startActivity(intent);
        // Cleared only after startActivity has been called, so the flag stays set for as long as
        // the launch is in progress in this method.
        launchingModule = false;

        // close the current one
        appActivity.finish();
    }
    
    /**
     * Returns true when the URL was handled natively, and false when the caller should load it as
     * a page. The first matching kind wins, so a URL that is both a login and external is treated
     * as a login. For example, an external URL with _kgourl_nativebrowser=internal sets handled to
     * false, and openUrl then loads it through PageLoader.
     */
    public static boolean routeUrl(final ModuleActivity appActivity, final KgoUrlRef url) {
        // Starts as true, so branches that act without setting it count as handled; a site switch
        // whose type is neither "app" nor "site" still returns true.
        boolean handled = true;
        if (url.isSiteSwitch()) {
            if ("app".equals(url.getType())) {
                unregister(appActivity, url);
            } else if ("site".equals(url.getType())) {
                switchSite(appActivity, url);
            }
        } else if (url.isContact()) {
            IntentHelper.openUrl(appActivity, url.getUrlString());
        } else if (url.isNativeApp()) {
            handled = openNativeApp(appActivity, url);
        } else if (url.isLogin()) {
            // Tracks whether this URL was the login redirect, so that a login URL without a login
            // action is reported as handled only in that case.
            boolean loginResultHandled = false;
            // a redirect back to the login return URI completes the login
            if (url.getUrl() != null && url.getUrl().startsWith(LoginCallback.loginReturnUri)) {
                LoginFragment.handleLoginResult(appActivity, url.getFullUrl());
                loginResultHandled = true;
            }
            // A URL with a login action always continues into the authentication flow and stays
            // handled, even when it was also a login result.
            if (LoginUtils.hasLoginAction(url)) {
                handleAuthenticatedUrl(appActivity, url);
            } else {
                handled = loginResultHandled;
            }
        } else if (url.isIntent()) {
            IntentHelper.openIntentUrl(appActivity, url.getFullUrl());
        } else if (url.isDownload()) {
            // Downloads need a web fragment on screen to open the link; without one the URL is
            // passed back to the caller as unhandled.
            if ((appActivity != null) && (appActivity.getCurrentPageFragment() instanceof KgoWebFragment)) {
                ((KgoWebFragment) appActivity.getCurrentPageFragment()).openExternalUrl(url.getUrlString(), appActivity);
            } else {
                handled = false;
            }
        } else if (url.isExternal()) {
            // Set when the _kgourl_nativebrowser value settled the result; an unknown value leaves
            // it false, so the _kgourl_externalbrowser check below still applies.
            boolean browserChosen = false;
            // _kgourl_nativebrowser parameter determines if url should be handled by outside browser or in the app
            if (url.hasParam("_kgourl_nativebrowser")) {
                final String nativeBrowser = url.getQueryParam("_kgourl_nativebrowser");
                switch (nativeBrowser) {
                    case "external_embedded":
                        new EmbeddedBrowser(appActivity, url.getUrlString()); // Launches embedded browser
                        handled = true;
                        browserChosen = true;
                        break;
                    case "external_app":
                        // Try the referenced native app first, otherwise open with an Android intent
                        if (!(url.hasParam("_kgourl_nativeappreference") && openNativeApp(appActivity, url))) {
                            IntentHelper.openUrl(appActivity, url.getUrlString());
                        }
                        handled = true;
                        browserChosen = true;
                        break;
                    // Both values return false so the page is loaded in the app; navigate
                    // additionally skips the loader for "internal_page".
                    case "internal":
                    case "internal_page":
                        handled = false;
                        browserChosen = true;
                        break;
                    default:
                        break;
                }
            }
            if (!browserChosen) {
                // Only the exact value "1" forces the external browser; for example,
                // "_kgourl_externalbrowser=true" on a non-download path returns false and is
                // loaded in the app.
                if ("1".equals(url.getQueryParam("_kgourl_externalbrowser")) || UrlUtils.isDownloadUrl(url.getPath())) {
                    IntentHelper.openUrl(appActivity, url.getUrlString());
                    handled = true;
                } else {
                    handled = false;
                }
            }
        } else {
            // Any other URL is offered to the plugin registry; only an ActivityPlugin is launched,
            // and any other plugin, or none, means not handled.
            final Plugin plugin = PluginRegistry.resolvePlugin(url);
            ActivityPlugin activityPlugin = (plugin instanceof ActivityPlugin) ? (ActivityPlugin) plugin : null;
            if (activityPlugin != null) {
                Intent intent = new Intent(appActivity, activityPlugin.componentClass);
                Bundle extras = activityPlugin.extras;
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // The plugin activity replaces the task and is started for a result with request
                // code 45.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                appActivity.startActivityForResult(intent, 45);
            } else {
                handled = false;
            }
        }
        // The loader is hidden only for handled URLs; an unhandled URL goes on to a page load,
        // which still needs it.
        if (handled && appActivity != null) {
            appActivity.hideBottomLoader();
        }


        return handled;
    }
    
    /**
     * Handle an URL scheme such as webcal, tel, mailto, sms, etc.
     * 
     * @returns true if the scheme has been handled
     */
    public static boolean handleScheme(final ModuleActivity appActivity, final KgoUrlRef url) {
        // Returns false for a null URL, a null or empty scheme, "data", http(s) links that are not
        // calendar or PDF files, and kgonative hosts other than "resetserver". Any scheme not
        // listed, such as tel or mailto, goes to IntentHelper and counts as handled.
        boolean handled = false;

        if (url != null) {
            final String scheme = url.getScheme();
            if (scheme != null && !scheme.isEmpty()) {
                switch (scheme) {
                    case "webcal":
                        // route mobile device to the proper calendar application
                        FileDownloadTask.downloadCalendar(appActivity, url.getUrlString());
                        handled = true;
                        break;
                    case "http":
                    case "https": {
                        // open calendar and PDF files natively
                        final String extension = MimeTypeMap.getFileExtensionFromUrl(url.getUrlString());
                        if (extension != null && !extension.isEmpty()) {
                            final String mimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension);
                            if (isOpenableMimeType(mimeType)) {
                                openMimeType(appActivity, url, mimeType);
                                handled = true;
                            }
                        }
                        break;
                    }
                    case "kgobridge": {
                        // Bridge calls are honoured only while a KgoWebFragment is current and its
                        // interception client is a BaseWebClient; otherwise handled stays false.
                        if (appActivity != null && appActivity.getCurrentPageFragment() instanceof KgoWebFragment) {
                            final KgoWebFragment webFragment = (KgoWebFragment) appActivity.getCurrentPageFragment();
                            if (webFragment != null) {
                                final WebViewClient outerClient = webFragment.interceptionClient;
                                if (outerClient instanceof BaseWebClient) {
                                    // The command work is posted to the UI thread, so the true
                                    // returned below says only that the call was accepted, not
                                    // that the command ran or succeeded.
                                    appActivity.runOnUiThread(() -> {
                                        final BaseWebClient client = (BaseWebClient) outerClient;
                                        // A call from a web view that the client reports as stale
                                        // is dropped without effect.
                                        if (client.isStaleView(webFragment.webView)) {
                                            return;
                                        }
                                        // The host selects the action group; a URL with no host is
                                        // ignored.
                                        final String host = url.getHost();
                                        if (host == null) {
                                            return;
                                        }
                                        final String path = url.getPath();
                                        switch (host) {
                                            case "navigation":
                                                if (path != null && path.equals("/back")) {
                                                    // The activity comes from the client's activity
                                                    // reference at run time, so a back request is
                                                    // skipped if that activity is no longer available.
                                                    final ModuleActivity activity = PageLoader.getActivity(client.activityRef);
                                                    if (activity != null) {
                                                        UrlRouter.goBack(activity);
                                                    }
                                                }
                                                break;
                                            case "console":
                                                if (path != null && path.equals("/log")) {
                                                    final String message = url.getQueryParam("message");
                                                    if (message != null && !message.isEmpty()) {
                                                        // console messages are not forwarded
                                                    }
                                                }
                                                break;
                                            case "page":
                                                if (path == null) {
                                                    return;
                                                }
                                                switch (path) {
                                                    // Each of the five state values is copied from its
                                                    // own query parameter, so a parameter missing from
                                                    // the URL is passed on as null.
                                                    case "/statechange": {
                                                        SiteManager.setStateHash(url.getQueryParam("statehash"));
                                                        SiteManager.setNavigationMenuHash(url.getQueryParam("navigationMenuAPIState"));
                                                        SiteManager.setUserMenuHash(url.getQueryParam("userMenuAPIState"));
                                                        SiteManager.setSiteConfigHash(url.getQueryParam("siteConfigAPIState"));
                                                        SiteManager.setUnreadMessageCount(url.getQueryParam("unreadMessageCountState"));
                                                        break;
                                                    }
                                                    case "/ready":
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                final ModuleActivity activity = PageLoader.getActivity(client.activityRef);
                                                if (activity != null) {
                                                    final NativeCommand command;
                                                    String path2;
                                                    final String commandHost = url.getHost();
                                                    if (commandHost == null) {
                                                        command = new UnsupportedBridgeCommand(url, activity);
                                                    } else {
                                                        switch (commandHost) {
                                                            case "geolocation":
                                                                command = new LocationCommand(url, activity);
                                                                break;
                                                            case "plugin":
                                                                command = new PluginLaunchCommand(url, activity);
                                                                break;
                                                            case "plugin_exists":
                                                                command = new PluginCapabilitiesCommand(url, activity);
                                                                break;
                                                            case "dialog":
                                                                path2 = url.getPath();
                                                                // A dialog request without a path, or with a path
                                                                // other than /share, /action or /alert, becomes an
                                                                // unsupported command.
                                                                if (path2 != null) {
                                                                    switch (path2) {
                                                                        case "/share":
                                                                            command = new ShareCommand(url, activity);
                                                                            break;
                                                                        case "/action":
                                                                        case "/alert":
                                                                            command = new AlertCommand(url, activity);
                                                                            break;
                                                                        default:
                                                                            command = new UnsupportedBridgeCommand(url, activity);
                                                                            break;
                                                                    }
                                                                } else {
                                                                    command = new UnsupportedBridgeCommand(url, activity);
                                                                }
                                                                break;
                                                            case "people":
                                                                path2 = url.getPath();
                                                                if (path2 != null && path2.equals("/add")) {
                                                                    command = new ContactCommand(url, activity);
                                                                } else {
                                                                    command = new UnsupportedBridgeCommand(url, activity);
                                                                }
                                                                break;
                                                            case "calendar":
                                                                path2 = url.getPath();
                                                                if (path2 != null && path2.equals("/add")) {
                                                                    command = new CalendarEventCommand(url, activity);
                                                                } else {
                                                                    command = new UnsupportedBridgeCommand(url, activity);
                                                                }
                                                                break;
                                                            default:
                                                                command = new UnsupportedBridgeCommand(url, activity);
                                                                break;
                                                        }
                                                    }
                                                    // Runs on the UI thread, including for
                                                    // UnsupportedBridgeCommand, so unknown requests
                                                    // still reach a command object instead of being
                                                    // dropped silently.
                                                    command.execute();
                                                }
                                                break;
                                        }
                                    });
                                    handled = true;
                                }
                            }
                        }
                        break;
                    }
                    // Only the "resetserver" host is acted on; it clears the global, app and
                    // per-site preferences, resets the network client, and then unregisters so the
                    // app starts over from its launch URL.
                    case "kgonative": {
                        final String host = url.getHost();
                        if (host != null && host.equals("resetserver")) {
                            // remove global preferences
                            AppPrefs.getGlobalPrefs().edit().clear().apply();

                            // clear base app preferences
                            if (AppPrefs.getAppPrefs() != null) {
                                // App preferences may not exist yet, hence the null check before
                                // clearing.
                                AppPrefs.getAppPrefs().edit().clear().apply();
                            }

                            // clear all site preferences
                            final HashSet<String> hostIds = new HashSet<>();
                            final JSONObject json = AppPrefs.getSiteIdsJson();
                            if (json != null) {
                                final Iterator<String> iter = json.keys();
                                while (iter.hasNext()) {
                                    hostIds.add(iter.next());
                                }
                            }
                            for (String hostId: hostIds) {
                                final SharedPreferences sharedPrefs = AppPrefs
                                    .getSitePrefs(hostId);
                                // getSitePrefs can return null for an id, so each store is checked
                                // before clearing.
                                if (sharedPrefs != null) {
                                    sharedPrefs.edit().clear().apply();
                                }
                            }
                            // The client is cleared and then initialized again with this activity
                            // before unregister sends its push request.
                            NetworkClient.clear();
                            NetworkClient.initialize(appActivity);
                            // unregister and start over from the app URL
                            unregister(appActivity,
                                    KgoUrlCreator.INSTANCE.create(KurogoApplication.getKurogoUrl()));
                            handled = true;
                        }
                        break;
                    }
                    case "data":
                        // data URIs are not handled here
                        break;
                    // Schemes such as tel, mailto or sms are handed to the system as intents.
                    default:
                        // route to native handler as an intent
                        IntentHelper.openUrl(appActivity, url.getUrlString());
                        handled = true;
                        break;
                }
            }
        }
        // Same rule as in routeUrl: the loader is hidden only when the scheme was handled here.
        if (handled && appActivity != null) {
            appActivity.hideBottomLoader();
        }
        return handled;
    }
    
    /**
     * Asks the user to confirm identity before a login action continues. With fingerprint support,
     * a FingerprintDialogFragment gets the full URL plus the referer. Otherwise the
     * device-credential screen is started with request code 21, or, when no credential screen
     * exists, the login continues directly. A URL that is not a login action goes straight to
     * handleLoginUrl.
     */
    public static void promptLogin(ModuleActivity activity, KgoUrlRef url) {
        // Display loading page if we launched activity from a page or module
        BaseWebFragment activityFragment = activity.getCurrentPageFragment();
        if (activityFragment != null) {
            showLoaderForFragment(activityFragment, activity);
        }
        if (LoginUtils.isLoginAction(url)) {
            if (FingerprintDialogFragment.isFingerprintAvailable(activity)) {
                final String refererUrl = LoginUtils.resolveRefererUrl(activity, url);
                // The cast requires the URL to be a MutableKgoUrl, and addParam changes that same
                // object, so the caller's URL also carries the referer parameter afterwards.
                MutableKgoUrl builder = (MutableKgoUrl) url;
                builder.addParam("_kgologin_referer_url", refererUrl);

                // Taken after the referer parameter is added, so the dialog receives the URL
                // together with it.
                final String encodedUrl = builder.getFullUrl();
                FingerprintDialogFragment fragment = new FingerprintDialogFragment();
                Bundle args = new Bundle();
                args.putString("url", encodedUrl);
                fragment.setArguments(args);
                fragment.show(activity.getSupportFragmentManager(),
                        LoginActivity.EXTRA_LOGIN);
            } else {
                // no fingerprint support: confirm the device credentials through the lock screen
                final String encodedUrl = url.getFullUrl();
                // When getSystemService gives no KeyguardManager, none of the steps below runs.
                KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                            activity.getString(StringIds.opt_title),
                            activity.getString(StringIds.confirm_credential_msg));
                    // The URL is stored on the toolbar view under the content_frame key so it
                    // outlives this call and can be read when the request-21 result arrives.
                    activity.getToolbar().setTag(ViewIds.content_frame, encodedUrl);
                    showLoaderForFragment(activity.getCurrentPageFragment(), activity);

                    // createConfirmDeviceCredentialIntent returns null when the device has no
                    // secure lock screen, which leads to the fallbacks below.
                    if (intent != null) {
                        activity.startActivityForResult(intent, 21);
                    } else if (LoginUtils.isNativeBrowserLogin(url)) {
                        // no device security features, just load URL; handleLoginUrl would prompt
                        // again for an opted-in native browser login
                        showLoginFragment(activity, KgoUrlCreator.INSTANCE.create(encodedUrl));
                    } else {
                        // no device security features, just load URL
                        handleLoginUrl(activity, KgoUrlCreator.INSTANCE.create(encodedUrl));
                    }
                }
            }
        } else {
            handleLoginUrl(activity, url);
        }
    }
    
    /**
     * Shows the loader and then chooses between two paths. A login action for an authority whose
     * opt-in key exists in the global preferences goes to promptLogin; everything else goes to
     * handleLoginUrl.
     */
    public static void handleAuthenticatedUrl(final ModuleActivity appActivity, final KgoUrlRef url) {
        // Display loading page if we launched activity from a page or module
        showLoaderForFragment(appActivity.getCurrentPageFragment(), appActivity);

        // Check user preference to know if they have provided consent to "system authentication"
        final SharedPreferences sharedpreferences = AppPrefs.getGlobalPrefs();
        final boolean loginAction = LoginUtils.isLoginAction(url);
        // The opt-in key is built from the _kgologin_authority parameter by appendHost, and only
        // its presence is checked, not its value.
        if (loginAction && sharedpreferences.contains(FingerprintOptInDialog.appendHost(url.getQueryParam("_kgologin_authority")))) {
            promptLogin(appActivity, url);
        } else {
            handleLoginUrl(appActivity, url);
        }
    }
    
    /**
     * Navigates to a URL with regard to its navigation parent. A custom parent (any value other
     * than none, module, site or current) that is a web URL already on the back stack is popped
     * back to, and the method returns if a page fragment is then current. In every other case
     * navigate is called, with externalBrowser set for custom parents or for URLs of type
     * "external"; that flag only affects whether the loader is shown.
     */
    public static void navigateToPage(ModuleActivity activity, KgoUrlRef url) {
        BaseWebFragment fragment = activity.getCurrentPageFragment();

        // check for a custom parent
        String navParent = url.getNavigationParent();
        if (navParent != null && !navParent.equals("none")
                && !navParent.equals("module")
                && !navParent.equals("site")
                && !navParent.equals("current")) {
            // The parent is stored URL-encoded, so it is decoded before a KgoUrl is built from it.
            KgoUrl parent = KgoUrlCreator.INSTANCE
                    .create(Uri.decode(navParent));
            if (parent != null && parent.isType("web") && fragment instanceof KgoWebFragment) {
                FragmentManager fragmentManager = activity
                        .getSupportFragmentManager();
                // Popping with flags 0 removes only the entries above the named one, leaving the
                // parent page on top.
                if (fragmentManager.findFragmentByTag(parent.getUrlString()) != null
                        && fragmentManager.popBackStackImmediate(parent.getUrlString(), 0)) {
                    if (activity.getCurrentPageFragment() != null) {
                        return;
                    }
                    // The pop succeeded but left no page fragment, so the URL is navigated to
                    // normally after this warning.
                    Log.w(TAG, "bad nav to custom parent: "
                            + parent.getUrlString());
                }
            }
            navigate(activity, url, true);
            return;
        } else {
            navigate(activity, url,
                    "external".equals(url.getType()));
            return;
        }
    }

    /**
     * Opens a URL only while the app is in the foreground. Native handling through routeUrl comes
     * first. Otherwise a standard navigation parent loads the page directly, and a custom web
     * parent already on the back stack is popped back to. Unlike navigateToPage, this method never
     * shows the loader itself.
     */
    public static void openUrl(final ModuleActivity appActivity, final KgoUrlRef url) {
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }

        if (url == null) {
            // A null URL makes navigate fall back to the site home URL.
            navigate(appActivity, url, true);
            return;
        }

        if (routeUrl(appActivity, url)) {
            return;
        }

        BaseWebFragment fragment = appActivity.getCurrentPageFragment();
        // check for a custom parent
        String navParent = url.getNavigationParent();
        if ("none".equals(navParent)
                || "module".equals(navParent)
                || "site".equals(navParent)
                || "current".equals(navParent)) {
            PageLoader.loadPage(appActivity, url);
            return;
        }

        // Reached only for a custom parent, which is stored encoded and decoded here.
        KgoUrl parent = KgoUrlCreator.INSTANCE
                .create(Uri.decode(navParent));
        if (parent != null && parent.isType("web")
                && fragment instanceof KgoWebFragment) {
            FragmentManager fragmentManager = appActivity
                    .getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(parent.getUrlString()) != null
                    && fragmentManager.popBackStackImmediate(parent.getUrlString(), 0)) {
                if (appActivity.getCurrentPageFragment() != null) {
                    return;
                }
                Log.w(TAG, "bad nav to custom parent: "
                        + parent.getUrlString());
            }
        }
        // Reached when the parent is not a web URL on the back stack, or when popping to it left
        // no page fragment.
        PageLoader.loadPage(appActivity, url);
    }
    
    /**
     * Opens the app named by _kgourl_nativeappreference. Returns true when IntentHelper launched
     * that package or a chooser, or when an ACTION_VIEW intent was started for the URL's
     * navigation URI. An empty reference, no URI, or any exception returns false.
     */
    public static boolean openNativeApp(final ModuleActivity appActivity, KgoUrlRef url) {
        Log.w(TAG, "open native type");
        try {
            String browser = url.getQueryParam("_kgourl_nativeappreference");
            final Uri nativeUri = url.getNavigationUri();
            if (TextUtils.isEmpty(browser)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }
            if (IntentHelper.launchPackageOrChooser(appActivity, browser)) {
                return true;
            } else if (nativeUri != null) {
                appActivity.startActivity(new Intent(Intent.ACTION_VIEW, nativeUri));
                return true;
            }
        } catch (Exception e) {
            String message = "Exception in openNativeType: " + e;
        }
        return false;
    }
    
    /**
     * Goes back to an earlier copy of the URL, or else one step back, and shows the URL there. A
     * matching entry above the root is popped inclusively and the page is loaded fresh. Otherwise
     * one entry is popped and the page loaded. If nothing can be popped, the current fragment is
     * rebound to the URL; this expects a current fragment to exist.
     */
    public static void navigateBackTo(final ModuleActivity appActivity, final KgoUrlRef url) {
        FragmentManager fragmentManager = appActivity.getSupportFragmentManager();
        final int backStackIndex = findBackStackIndex(appActivity, url);
        if (backStackIndex > 0) {
            // if removing the desired fragment succeeded (inclusive pop), create a new one
            if (fragmentManager.popBackStackImmediate(backStackIndex, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                PageLoader.loadPage(appActivity, url);
            }
        } else if (fragmentManager.popBackStackImmediate()) {
            PageLoader.loadPage(appActivity, url);
        } else {
            BaseWebFragment fragment = appActivity.getCurrentPageFragment();
            fragment.bindViewModel(url);
        }
    }
    
    // routes KgoUrl to appropriate handler
    public static void routeToUrl(ModuleActivity appActivity, KgoUrlRef url) {
        // Routes a URL from an activity that may already be closing; a null or finishing activity
        // makes it return without doing anything.
        if ((appActivity == null) || appActivity.isFinishing()) return;

        // External URLs go through navigate with externalBrowser false, so the loader is skipped
        // there for internal_page links.
        if ("external".equals(url.getType())) {
            navigate(appActivity, url, false);
            return;
        }

        if (routeUrl(appActivity, url)) {
            return;
        }

        // Unhandled URLs show the loader over a current page before the page load starts.
        BaseWebFragment activityFragment = appActivity.getCurrentPageFragment();
        if (activityFragment != null) {
            showLoaderForFragment(activityFragment, appActivity);
        }
        PageLoader.loadPage(appActivity, url);
    }
    
    /**
     * Shows the in-app login screen on the UI thread. LoginUtils.prepareLoginRequest supplies the
     * login request URL; when it returns null, nothing is shown, but launchingModule is still
     * cleared.
     */
    public static void showLoginFragment(final ModuleActivity appActivity, final KgoUrlRef url) {
        final FragmentManager fragmentManager = appActivity.getSupportFragmentManager();

        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchingModule = false;

                String loginUrl = LoginUtils.prepareLoginRequest(appActivity,
                        url);
                if (loginUrl != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    int contentFrame = ViewIds.content_frame;
                    Fragment loginFragment = new LoginFragment();
                    Bundle args = new Bundle();
                    args.putString("url", loginUrl);
                    loginFragment.setArguments(args);
                    // The fragment is tagged with the full URL, while the back stack entry is
                    // named with getUrlString, so lookups by name and by tag use these two
                    // different forms.
                    ft.replace(contentFrame, loginFragment, url.getFullUrl());
                    String tag = url.getUrlString();

                    // add the transaction to the back stack under the URL tag
                    if (!ft.isAddToBackStackAllowed()) {
                        throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                    }
                    ft.addToBackStack(tag);
                    // commitAllowingStateLoss lets the transaction commit even after the activity
                    // state has been saved, and executePendingTransactions applies it at once so
                    // the action bar is shown over the new login fragment.
                    ft.commitAllowingStateLoss();
                    fragmentManager.executePendingTransactions();
                    if (appActivity.getSupportActionBar() != null) {
                        appActivity.getSupportActionBar().show();
                    }
                }
            }
        });
    }
    
    /**
     * Switch the site configuration and open the site homepage
     */
    public static void switchSite(final AppCompatActivity appActivity, final KgoUrlRef url) {
        // Moves the app to another site root and then shows that site. previousSite is captured
        // first so the UI step can tell whether the site id changed. When updating the root
        // throws, the switch is abandoned and an alert is shown instead.
        final String previousSite = SiteManager.siteId;

        // Check that the new site root URL is different than the existing root URL
        String newRoot = VersionUtils.trimTrailing(UrlUtils.stripQuery(url.getUrlString()), "/");
        boolean sameRoot = SiteManager.baseUrl.equals(newRoot);
        boolean switched = true;
        // A URL equal to the current root, or under it (current root plus "/"), skips the root
        // update, but switched stays true so the UI step below still runs.
        if (!sameRoot && !newRoot.startsWith(SiteManager.baseUrl + "/")) {
            // Update the Root Server URL making sure to verify the _kgourl_siteswitch
            // parameter is valid
            try {
                final String siteId = url.getQueryParam("_kgourl_siteswitch");
                // Without a _kgourl_siteswitch value, the root is not changed, and only
                // LocateSiteRequest.inProgress is updated below.
                if (siteId != null) {
                    // When no preferences exist for the site id, a SitesRequest is sent before the
                    // stored sites JSON is read below.
                    if (AppPrefs.getSitePrefs(siteId) == null) {
                        new SitesRequest().send();
                    }

                    final JSONObject siteIds = AppPrefs
                            .getSiteIdsJson();
                    JSONObject json;
                    JsonNode rootJson;
                    JsonNode siteData;
                    String rootURL;
                    boolean siteFound;
                    // The lookup walks sites, then the site id, then rootURL in the stored JSON.
                    // JSONObject.getJSONObject throws when "sites" is missing, which goes to the
                    // catch below and fails the switch.
                    if (siteIds != null
                            && (json = siteIds.getJSONObject("sites")) != null
                            && (rootJson = new ObjectMapper().readTree(json.toString())) != null
                            && !rootJson.isNull()
                            && rootJson.has(siteId)
                            && (siteData = rootJson.get(siteId)) != null
                            && !siteData.isNull()
                            && siteData.has("rootURL")
                            && (rootURL = siteData.get("rootURL").asText()) != null) {
                        // sanitize the root url
                        String siteRoot = VersionUtils.trimTrailing(
                                UrlUtils.stripQuery(rootURL), "/");
                        new SiteManager(siteRoot);
                        SiteManager.saveSiteInfo();
                        siteFound = true;
                    } else {
                        siteFound = false;
                    }

                    // When the site id has no stored root URL, the cleaned URL itself becomes the
                    // new root.
                    if (!siteFound) {
                        new SiteManager(newRoot);
                        SiteManager.saveSiteInfo();
                    }
                }
                // Set to whether the URL's type is "site", whether or not the root was changed
                // above.
                LocateSiteRequest.inProgress = url.isType("site");
            } catch (Exception e) {
                Log.e("e.a.w.a", "Cannot not update root server. Failed with error: "
                        + e.toString());
                switched = false;
            }
        } else {
            Log.w("e.a.w.a", "Root server URL matches current site. Skipping update");
        }
        if (switched) {
            // The UI step runs on the UI thread. In a ModuleActivity, a HelloTask is created only
            // when the site id changed. If the URL is not the current site, the back stack is
            // cleared and the query-free URL is opened; otherwise the splash is shown and the
            // action bar refreshed. Any other activity hands off to a new ModuleActivity page
            // intent and finishes.
            appActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appActivity instanceof ModuleActivity) {
                        HelloTask helloTask = null;
                        if (!previousSite.equals(SiteManager.siteId)) {
                            helloTask = new HelloTask(appActivity);
                        }
                        if (!SiteManager.isCurrentSite(url.getUrlString())) {
                            if (helloTask != null) {
                                // The hello request runs with its background-service update turned
                                // off.
                                helloTask.options.updateBackgroundService = false;
                                helloTask.execute();
                            }

                            FragmentManager fragmentManager = appActivity
                                    .getSupportFragmentManager();
                            // remove the existing fragments (inclusive pop)
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                // Popping from entry id 0 inclusively empties the whole back stack
                                // before the new site's page is opened.
                                fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            // The query is stripped so the page is opened without the
                            // _kgourl_siteswitch parameter.
                            KgoUrlRef switchCommand = KgoUrlCreator.INSTANCE
                                .create(UrlUtils.stripQuery(url.getUrlString()));
                            if (switchCommand != null) {
                                navigateToPage((ModuleActivity) appActivity, switchCommand);
                            }
                        } else {
                            showSplash((ModuleActivity) appActivity);
                            ((ModuleActivity) appActivity).refreshActionBar();
                        }
                    } else {
                        Intent intent = ModuleActivity.createPageIntent(appActivity, url);
                        // Request code 0 makes startActivityWithFlags use a plain startActivity.
                        startActivityWithFlags(appActivity, intent, 0);
                        appActivity.finish();
                    }
                }
            });
        } else {
            final Resources resources = appActivity.getResources();
            AlertDialogs.showSimpleAlert(appActivity,
                    resources.getString(StringIds.error_site_switch_failed),
                    resources.getString(StringIds.error_site_switch_failed_description));
        }
    }
    
    public static void setReturningFromLogin(boolean isReturningFromLog) {
        returningFromLogin = isReturningFromLog;
    }
    
    /**
     * Same as startModuleAfterLogin, but never adds the login extra.
     */
    public static void startModule(AppCompatActivity appActivity, String loginReturnAddress) {
        Intent intent = ModuleActivity.createUrlIntent(appActivity,
            loginReturnAddress);
                
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        appActivity.startActivity(intent);
        launchingModule = false;

        // close the current one
        appActivity.finish();
    }
    
    /**
     * The URL of the navigation group link that defines this KgoWebFragment
     */
    public static KgoUrlRef getFragmentUrl(final KgoWebFragment fragment) {
        // Returns null when the fragment has no page options or no navigation group, when
        // SiteManager has no group links, or when no link is stored under that group.
        KgoUrlRef url = null;
        if (fragment.pageOptions != null && !TextUtils
            .isEmpty(fragment.pageOptions.navigationGroup)) {
            final String navigationGroup = fragment.pageOptions.navigationGroup;
            if (SiteManager.getNavigationGroupLinks() != null) {
                final Link link = SiteManager.getNavigationGroupLinks().get(navigationGroup);
                if (link != null) {
                    url = link.url;
                }
            }
        }
        return url;
    }
    
    /**
     * Replaces the content frame with the splash fragment and hides the action bar. The
     * transaction is not added to the back stack and is applied at once. A null or finishing
     * activity only logs.
     */
    public static void showSplash(final ModuleActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            final FragmentManager fragmentManager = activity.getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ViewIds.content_frame, new SplashFragment(), SplashFragment.TAG);
            ft.commit();
            fragmentManager.executePendingTransactions();
            return;
        }
        Log.w("d", "cannot set splash fragment");
    }
    
    /**
     * Returns to the site home page: it pops every entry above back stack id 0, possibly hides the
     * action bar, then loads SiteManager.homeUrl.
     */
    public static void goHome(final ModuleActivity appActivity) {
        FragmentManager fragmentManager = appActivity.getSupportFragmentManager();
        // remove the existing fragments
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Flags 0 keep the entry with id 0 and remove everything above it.
            fragmentManager.popBackStackImmediate(0, 0);
        }
        // Boolean.parseBoolean gives false for null or anything other than "true" (in any case),
        // so the bar is hidden unless the site explicitly reports home navigation.
        if (SiteManager.getNavigationMenu() != null
                && !Boolean.parseBoolean(SiteManager.getSiteHasHomeNavigation())
                && appActivity.getSupportActionBar() != null) {
            appActivity.getSupportActionBar().hide();
        }
        PageLoader.loadUrl(appActivity, SiteManager.homeUrl);
    }
    
    /**
     * Navigates back from the current fragment, falling back to the home page.
     */
    public static void goBack(final ModuleActivity appActivity) {
        // Tries several back steps in order and falls back to the home page. An empty back stack
        // goes home at once. A web page that drifted from its original URL is reloaded in place.
        // Otherwise the stack is popped, and the page now on top is rebound. When that does not
        // work, the top entry or the fragment's referer is used, and goHome is the last resort.
        FragmentManager fragmentManager = appActivity.getSupportFragmentManager();
        if (goHomeIfBackStackEmpty(appActivity, fragmentManager)) {
            return;
        }
        BaseWebFragment fragment = appActivity.getCurrentPageFragment();
        final int backCount = fragmentManager.getBackStackEntryCount();
        // matchesOriginalUrl is false when lastUrl differs from originalUrl; such a page is first
        // reset to its original URL instead of being popped.
        if (fragment != null && fragment instanceof KgoWebFragment && !matchesOriginalUrl(fragment)) {
            KgoWebFragment webFragment = (KgoWebFragment) fragment;
            // the original url doesn't match the most recent url, navigate back to original URL
            if (!webFragment.isLoadingPage) {
                webFragment.setNavigationParent(null);
                webFragment.isLoadingPage = true;
                fragment.bindViewModel(null);
                return;                
            }
        }
        if (fragmentManager.popBackStackImmediate()) {
            fragment = appActivity.getCurrentPageFragment();
            if (fragment != null) {
                if (fragment instanceof KgoWebFragment) {
                    KgoWebFragment webFragment = (KgoWebFragment) fragment;
                    // Rebinds the revealed web page to the last URL it showed, or reloads its own
                    // page when it has none.
                    String lastAccessBackupUrl = webFragment.lastUrl;
                    webFragment.setNavigationParent(null);
                    if (lastAccessBackupUrl != null) {
                        fragment.bindViewModel(
                                KgoUrlCreator.INSTANCE.create(
                                        lastAccessBackupUrl));
                    } else {
                        webFragment.isLoadingPage = true;
                        fragment.bindViewModel(null);
                    }
                    return;
                } else if (fragmentManager.getBackStackEntryCount() < backCount) {
                    fragment.bindViewModel(null);
                    return;
                }
            }
        }
        // try back previous fragment in backstack
        final int count = fragmentManager.getBackStackEntryCount();
        if (count >= 1) {
            // The top entry's name is the URL it was added under; when popping to that name
            // removes nothing, the name is loaded as a URL instead.
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);
            if (!fragmentManager.popBackStackImmediate(entry.getName(), 0)) {
                PageLoader.loadUrl(appActivity, entry.getName());
                return;
            }
            fragment = appActivity.getCurrentPageFragment();
            // Rebinding happens only if the count dropped below the value taken before this pop.
            if (fragment != null && fragmentManager.getBackStackEntryCount() < count) {
                fragment.bindViewModel(null);
                return;
            }
        } else {
            fragment = appActivity.getCurrentPageFragment();
            // With no entries left, the current fragment's referer is the only way back, and it is
            // used only when a fragment for that URL still exists.
            if (fragment != null && !TextUtils.isEmpty(fragment.referer)) {
                KgoUrlRef fragmentUrl = KgoUrlCreator.INSTANCE
                    .create(fragment.referer);
                if (fragmentUrl != null
                        && fragmentManager.findFragmentByTag(fragmentUrl
                                .getUrlString()) != null) {
                    if (fragmentManager.popBackStackImmediate(fragmentUrl.getUrlString(), 0)) {
                        fragment = appActivity.getCurrentPageFragment();
                        if (fragment != null && fragmentManager.getBackStackEntryCount() < count) {
                            fragment.bindViewModel(null);
                            return;
                        }
                    }
                    // Reached when popping to the referer failed or did not lower the count; the
                    // referer page is then loaded fresh.
                    PageLoader.loadPage(appActivity, fragmentUrl);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }
        Log.w(TAG, "pop fell through, error to home");
        goHome(appActivity);
    }
    
    /**
     * Returns the id, not the position, of the most recent back stack entry named with the URL's
     * string, or -1. For example, with entries named home, A and B, a URL for B returns B's id,
     * while a URL for home returns -1, because position 0 is never compared.
     */
    public static int findBackStackIndex(final ModuleActivity appActivity, final KgoUrlRef url) {
        FragmentManager fm = appActivity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = (count - 1); i > 0/*root*/; i--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
            if (entry.getName() == null) {
                continue;
            }
            if (entry.getName().equals(url.getUrlString())) {
                return entry.getId();
            }
        }
        return -1;
    }
    
    /**
     * Whether the mime type is opened natively (calendar or PDF)
     */
    public static boolean isOpenableMimeType(final String mimeType) {
        // Only calendar files and PDFs count; null, empty or any other type returns false.
        if (mimeType == null || mimeType.isEmpty()) return false;
        switch (mimeType) {
            case "text/calendar":
            case "application/pdf":
                return true;
        }
        return false;
    }
    
    /**
     * Loads SiteManager.authFailedUrl when one is set and can be parsed. In that case it also
     * clears the toolbar's loginLoader tag and launchingModule, and returns true. It does not
     * reset authFailedUrl itself.
     */
    public static boolean openPendingUrl(final ModuleActivity appActivity) {
        if (SiteManager.authFailedUrl != null) {
            KgoUrlRef pendingUrl = KgoUrlCreator.INSTANCE.create(SiteManager.authFailedUrl);
            if (pendingUrl != null) {
                PageLoader.loadPage(appActivity, pendingUrl);
                appActivity.getToolbar().setTag(ViewIds.loginLoader, null);
                launchingModule = false;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
    public static void openMimeType(final ModuleActivity appActivity, final KgoUrlRef url,
            final String mimeType) {
        // Only PDF and calendar types trigger a download; any other type does nothing.
        if (mimeType == null || mimeType.isEmpty()) return;
        switch (mimeType) {
            case "application/pdf":
                String message = "PDF file extension: " + mimeType;
                new FileDownloadTask(url.getUrlString(), appActivity).execute();
                break;
            case "text/calendar":
                message = "ICAL file extension: " + mimeType;
                FileDownloadTask.downloadCalendar(appActivity, url.getUrlString());
                break;
        }
    }
    
    /**
     * Checks whether the device has an attached PIN, Pattern code.
     */
    public static boolean isKeyguardSecure(final Context context) {
        // True when the device has a PIN, pattern or password lock.
        return ((KeyguardManager) context.getSystemService(
            Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }
    
    /**
     * Starts the activity with the router's flags, for a result when requestCode is not 0
     */
    public static void startActivityWithFlags(final AppCompatActivity appActivity, Intent startIntent,
        final int requestCode) {
        // setFlags replaces any flags already on the intent, so the caller's own flags are lost.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (requestCode == 0) {
            appActivity.startActivity(startIntent);
        } else {
            appActivity.startActivityForResult(startIntent, requestCode);
        }
    }
    
    /**
     * Show the bottom loader
     */
    public static void showLoaderForFragment(final BaseWebFragment fragment,
         final ModuleActivity activity) {
        // The bottom loader is shown, and the fragment paused, only for a fragment that is
        // currently visible. The toolbar title is cleared whenever an action bar exists, even when
        // the fragment is null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w("d", "screen change shows loader");
                if (fragment != null && fragment.isVisible()) {
                    fragment.onPause();
                    activity.showBottomLoader();
                }
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle("");
                }
            }
        });
    }
    
    /**
     * Routes a login URL by login kind. A native browser login shows the loader, then either
     * prompts for identity (a login action whose authority is opted in) or shows the login
     * fragment. Any other login opens TabLoginActivity for a result.
     */
    public static void handleLoginUrl(ModuleActivity appActivity, KgoUrlRef url) {
        if (LoginUtils.isNativeBrowserLogin(url)) {
            // Display loading page if we launched activity from a page
            showLoaderForFragment(appActivity.getCurrentPageFragment(), appActivity);
            if (LoginUtils.isLoginAction(url)
                    // Check user preference to know if they have provided consent to "system authentication"
                    && AppPrefs.getGlobalPrefs().contains(
                        FingerprintOptInDialog.appendHost(url.getQueryParam("_kgologin_authority")))) {
                promptLogin(appActivity, url);
            } else {
                showLoginFragment(appActivity, url);
            }
        } else {
            Intent intent = TabLoginActivity.createIntent(appActivity, url);
            startActivityWithFlags(appActivity, intent, TabLoginActivity.LOGIN_REQUEST_CODE);
        }
    }
    
    public static KgoUrlRef getNavigationParent(final KgoUrlRef loginUrl) {
        if (!TextUtils.isEmpty(loginUrl.getNavigationParent())) {
            String navParent = loginUrl.getNavigationParent();
            if ("current".equals(navParent)
                || "none".equals(navParent)
                || "module".equals(navParent)) {
                return null;
            } else if ("site".equals(navParent)) {
                return KgoUrlCreator.INSTANCE.create(
                        SiteManager.homeUrl);
            } else {
                try {
                    String navigationParent = URLDecoder.decode(
                            loginUrl.getNavigationParent(), "utf-8");
                    return KgoUrlCreator.INSTANCE.create(
                            navigationParent);
                } catch (UnsupportedEncodingException e) {
                    // The "utf-8" charset is always supported on the platform, so this handler
                    // returns null only in theory.
                    e.printStackTrace();
                    Log.e("d",
                            "error with Nav parent decoding for Auth API " + e.getMessage());
                    return null;
                }
            }
        } else if (loginUrl.hasParam("_kgologin_referer_url")) {
            return KgoUrlCreator.INSTANCE.create(
                LoginUtils.getDecodedParam(loginUrl, "_kgologin_referer_url"));
        } else {
            return null;
        }
    }
    
    /**
     * Returns true after sending the activity home when the back stack has no entries, and false
     * otherwise.
     */
    public static boolean goHomeIfBackStackEmpty(final ModuleActivity appActivity, final FragmentManager fragmentManager) {
        // navigate home if back stack is empty
        final int count = fragmentManager.getBackStackEntryCount();
        if (count < 1) {
            goHome(appActivity);
            return true;
        }
        return false;
    }
    
    /**
     * currentIndex counts down from the top: 0 gives the top entry. For example, with three
     * entries and currentIndex 1, the entry at position 1 is looked up by its name. A nameless
     * entry or too large an index returns null. The found fragment must be a BaseWebFragment, or
     * the cast throws.
     */
    public static BaseWebFragment getFragmentFromBackStack(final ModuleActivity appActivity, final int currentIndex) {
        FragmentManager fragmentManager = appActivity.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        int pop = currentIndex + 1;
        if (count >= pop) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - pop);
            if (!TextUtils.isEmpty(entry.getName())) {
                return (BaseWebFragment) fragmentManager
                        .findFragmentByTag(entry.getName());
            }
        }
        return null;
    }
    
    /**
     * Returns true when the fragment's last URL has the navigation parent "current" (any case), or
     * when its original and last URLs have equal URL strings. It returns false for other fragment
     * types and for missing or unparseable URLs.
     */
    public static boolean matchesOriginalUrl(final BaseWebFragment fragment) {
        // a "current" navigation parent counts as a match
        if (fragment instanceof KgoWebFragment) {
            KgoWebFragment webFragment = (KgoWebFragment)fragment;
            KgoUrl originalUrl = KgoUrlCreator.INSTANCE.create(webFragment.originalUrl);
            KgoUrl fragmentUrl = KgoUrlCreator.INSTANCE.create(webFragment.lastUrl);
            if (originalUrl != null &&
                originalUrl.getUrlString() != null) {
                if (fragmentUrl != null &&
                    fragmentUrl.getUrlString() != null) {
                    if ("current".equalsIgnoreCase(fragmentUrl.getNavigationParent())) {
                        return true;
                    }
                    return originalUrl.getUrlString().equals(fragmentUrl.getUrlString());
                }
            }
        }
        return false;
    }

    /**
     * Shows the error screen only while the app is in the foreground. A NetworkAwareActivity
     * context starts ErrorActivity itself; any other context uses the application's current
     * activity. Both replace the task.
     */
    public static void showError(Context context, KurogoError appError) {
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot display error: " + appError.title);
            return;
        }
        Intent intent = ErrorActivity.createIntent(context, appError);

        if (context instanceof NetworkAwareActivity) {
            // The cast requires a NetworkAwareActivity context to be an AppCompatActivity.
            final Activity activity = (AppCompatActivity) context;
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else {
            final Activity currentActivity = KurogoApplication.instance.getCurrentActivity();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            currentActivity.startActivity(intent);
        }
    }
    
    /**
     * Loads a URL, or the site home when it is null, unless routeUrl handles it natively. Before
     * an in-app load, the loader is shown unless skipLoader is set. For example, with
     * externalBrowser false and _kgourl_nativebrowser=internal_page, the page loads without the
     * loader; with externalBrowser true the loader is shown.
     */
    public static void navigate(final ModuleActivity appActivity, final KgoUrlRef url,
        boolean externalBrowser) {
        KgoUrlRef loadingUrl = url;
        if (loadingUrl == null) {
            loadingUrl = KgoUrlCreator.INSTANCE.create(SiteManager.homeUrl);
            Log.e("d", "null parameter, going to site home");
        }
        // If the home URL cannot be parsed either, nothing is loaded.
        if (loadingUrl != null && !routeUrl(appActivity, loadingUrl)) {
            // internal_page links keep the current screen without the loader
            if (!skipLoader
                    && (externalBrowser
                        || !(loadingUrl.hasParam("_kgourl_nativebrowser")
                            && "internal_page".equals(loadingUrl.getQueryParam("_kgourl_nativebrowser"))))) {
                showLoaderForFragment(appActivity.getCurrentPageFragment(), appActivity);
            }
            PageLoader.loadPage(appActivity, loadingUrl);
        }
    }
}
