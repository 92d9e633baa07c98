/*
 * Runs the login flow in a WebView on top of BaseWebClient, routing login-related URLs and
 * managing the activity's loader. shouldOverrideUrlLoading first defers to the base class, then
 * checks the URL in order. The login return URI goes to LoginFragment, URLs with a login action
 * are resolved through LoginHandler or launched as a login, and everything else is left to the
 * WebView. onPageFinished hides the loader unless ConfirmLoginRunnable tagged the view. In that
 * case it clears the tag and hides the loader only while UrlRouter.launchingModule is set.
 */
package app.webclient;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.resources.ids.StringIds;
import app.net.LoginHandler;
import app.core.AppPrefs;
import app.core.LoginCallback;
import app.login.ui.LoginFragment;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.dialogs.LoginUtils;

import welbemex.kurogo.activity.ModuleActivity;

public class LoginWebViewClient extends BaseWebClient {

    public static final String TAG = LoginWebViewClient.class.getSimpleName();

    public LoginWebViewClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ModuleActivity activity = PageLoader.getActivity(activityRef);
        if (activity != null) {
            // No tag means no credential confirmation is pending, so the loader is hidden as soon
            // as the page finishes.
            if (view.getTag(StringIds.confirm_credential_msg) == null) {
                activity.setLoaderVisible(false);
            } else {
                view.setTag(StringIds.confirm_credential_msg, null);
                if (UrlRouter.launchingModule) activity.setLoaderVisible(false);
            }
        } else {
            Log.w(TAG, "activity gone, login finished");
            return;
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates to the String overload so both WebView callback forms share the same routing.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }

        ModuleActivity activity = PageLoader.getActivity(activityRef);
        KgoUrlRef parsedUrl = KgoUrlCreator.INSTANCE.create(url);

        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "null activity, leaving login fragment");
            return true;
        }

        boolean override = false;

        // This is a prefix match, so any query or path after the return URI is passed on to
        // handleLoginResult.
        if (url.startsWith(LoginCallback.loginReturnUri)) {
            LoginFragment.handleLoginResult(activity, url);
            override = true;
        } else if (LoginUtils.hasLoginAction(parsedUrl)) {
            if (LoginUtils.isLoginAction(parsedUrl)) {
                ModuleActivity loginActivity = activityRef.get();
                KgoUrlRef kgoIntentUrl = KgoUrlCreator.INSTANCE.create(url);
                Bundle intentArguments = LoginUtils.extractLoginExtras(kgoIntentUrl);
                // Without _kgologin_return_api in the extras, false is returned so the WebView
                // loads the login URL itself.
                if (intentArguments.containsKey("_kgologin_return_api")) {
                    boolean deviceSecure = UrlRouter.isKeyguardSecure(loginActivity);
                    final boolean resolved = LoginHandler.handleAction(deviceSecure, loginActivity, intentArguments, AppPrefs.getGlobalPrefs());
                    if (resolved) {
                        // This callback runs on the UI thread, so runOnUiThread runs the runnable
                        // at once. The loader is shown and the view tagged before the fragment
                        // load starts.
                        loginActivity.runOnUiThread(new ConfirmLoginRunnable(this, loginActivity, view));
                        loginActivity.loadFragmentWithFlag(url, false);
                    }
                } else {
                    return false;
                }
            } else {
                LoginFragment.launchLogin(url);
            }
            // Both login-action paths that reach here report the URL as handled, whether or not
            // LoginHandler resolved it.
            override = true;
        } else {
            Log.w(TAG, "login client override, default returns false");
            override = false;
        }

        return override;
    }
}
