/*
 * Loads a login page in a web view and handles the app-scheme URL that ends a login.
 * onViewCreated, and any later bindViewModel, run a LoginTask on loginUrl from the arguments. The
 * task fetches the page in the background, or, for a URL in the app's own scheme, passes it to
 * handleLoginResult on the UI thread. handleLoginResult reads the login's extras from that URL and
 * clears stored entries for the authority after a plain success. It may then hand over to
 * LoginHandler, and otherwise it opens the success or failure URL.
 */
package app.login.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import app.resources.ids.LayoutRes;
import app.resources.ids.StringIds;
import app.resources.ids.ViewIds;
import app.core.AppPrefs;
import app.dialogs.LoginUtils;
import app.net.LoginHandler;
import app.net.NetworkClient;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.webclient.LoginWebViewClient;
import app.webclient.ModuleChromeClient;

import androidx.fragment.app.FragmentActivity;

import okhttp3.Response;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.views.BottomBarLoader;

public class LoginFragment extends BaseWebFragment {
    public static final String logTag = LoginFragment.class.getSimpleName();

    /**
     * Set from the arguments in onViewCreated; every later reload uses it, whatever ref
     * bindViewModel is given.
     */
    public String loginUrl;
    @Override
    public int getLayoutId() {
        return LayoutRes.fragment_login;
    }

    @Override
    public String getViewModelKey() {
        Bundle args = this.getArguments();
        if(args != null){
            return args.getString("url");
        }
        return "OKLoginFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null){
            webView = (WebView) view.findViewById(ViewIds.login_wview);

            bottomBarLoader = (BottomBarLoader) view.findViewById(ViewIds.login_bottomBarLoader);

        } else {
            return null;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ModuleActivity act = (ModuleActivity) getActivity();
        if (act != null) {
            ModuleChromeClient.configureWebView(act, webView);

        }

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        LoginWebViewClient loginWebViewClient =  new LoginWebViewClient(act);
        webView.setWebViewClient(loginWebViewClient);

        Bundle args = this.getArguments();
        // Without a url argument no task starts and the user sees a generic error toast.
        if(args != null && args.containsKey("url")){
            loginUrl = args.getString("url");

            if (act != null) {
                act.showBottomLoader();
            }

            LoginTask loginTask = new LoginTask(this, referer, loginUrl);
            loginTask.execute();
            if (act != null) {
                act.hideBottomLoader();
            }

        } else {
            Log.e(logTag, "Login Fragment has no url parameter");
            Toast.makeText(getContext(), StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void bindViewModel(KgoUrlRef modKgoUrlRef) {

        // The ref argument is not used: a reload always fetches loginUrl again.
        final FragmentActivity act = getActivity();
        if (act instanceof ModuleActivity) {
            ((ModuleActivity) act).showBottomLoader();
        }

        LoginTask loginTask = new LoginTask(this, referer, loginUrl);
        loginTask.execute();
        if (act instanceof ModuleActivity) {
            ((ModuleActivity) act).hideBottomLoader();
        }

    }

    /**
     * Reuses ReloadTask's result handling but holds results back while the app is in the
     * background, and intercepts the login callback URL.
     */
    public static class LoginTask extends ReloadTask {

        public LoginTask(LoginFragment fragment, String referer, String url) {
            super(fragment, referer, url);
        }

        @Override
        public void onPostExecute(String[] result) {
            // Results are discarded while the task is cancelled or the app is not in the
            // foreground; a null result from a callback URL, a redirect or a failed fetch never
            // reaches ReloadTask.
            if (isCancelled() || !KurogoApplication.isInForeground()) return;

            if (result == null)
                return;

            super.onPostExecute(result);
        }

        @Override
        public String[] doInBackground(Object[] urls) {
            // The fragment is held through fragmentRef, so a fragment that is already gone cancels
            // the task, just as an empty URL does.
            LoginFragment fragment = (LoginFragment)fragmentRef.get();
            if (fragment != null && (!TextUtils.isEmpty(url))) {

                KgoUrl modKgoUrl = KgoUrlCreator.INSTANCE.create(url);

                // A URL that KgoUrlCreator can't read yields null without cancelling the task.
                if(modKgoUrl == null) return null;

                String scheme = modKgoUrl.getScheme();
                // A URL in the app's own scheme is the login callback, not a page; it is handled
                // on the UI thread while the fragment has its activity, and nothing is fetched.
                if (scheme != null && scheme.equalsIgnoreCase(AppPrefs.getAppPackage())) {
                    final ModuleActivity activity = (ModuleActivity) fragment.getActivity();
                    final String returnUrl = url;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleLoginResult(activity, returnUrl);
                            }
                        });
                    }
                    return null;
                }
                // From here the full form of the normalised URL is fetched and kept in url.
                url = modKgoUrl.getFullUrl();

                Response response = NetworkClient.fetch(fragment.getContext(), url);
                if (response == null) {
                    cancel(true);
                    return null;
                }
                String[] contentInfo = null;
                // A redirect response ends the task with no content.
                if (response.isRedirect()) {
                    response.close();
                    return null;
                }

                // A non-success status is only logged; its body is still parsed and returned.
                if (!response.isSuccessful()) {
                    Log.w(TAG, "login response not successful " + response.code());
                }
                contentInfo = PageLoader.parseContent(response);

                response.close();

                // return the result for onPostExecute
                return contentInfo;

            } else {
                cancel(true);
                return null;
            }
        }
    }




    public static void launchLogin(String actionUrl) {
        Bundle params = LoginUtils.parseExtrasFromUrl(actionUrl);

        LoginHandler handler = new LoginHandler((LoginHandler.LoginListener) KurogoApplication.instance.getCurrentActivity(), params, AppPrefs.getGlobalPrefs());

        handler.handleReturn();


    }


    public static void handleLoginResult(final ModuleActivity activity, String returnUrl) {
        Bundle authData = LoginUtils.parseExtrasFromUrl(returnUrl);

        boolean success = LoginUtils.isLoginSuccess(authData);


        // skipFinger is true when the action is "cancel" or "login"; e.g. action "login" with a
        // successful result leaves the stored entries in place.
        boolean skipFinger = "cancel".equals(authData.get("_kgologin_action"))
                || (authData.containsKey("_kgologin_action") && "login".equals(authData.getString("_kgologin_action")));

        // drop the stored entries for this authority
        if (!skipFinger && success) {
            SharedPreferences preferences = AppPrefs.getGlobalPrefs();
            SharedPreferences.Editor edit = preferences.edit();
            // The key is built the same way as in FingerprintOptInDialog.appendHost, the authority
            // followed by the home host; the plain key is removed, along with the prefixed key of
            // whichever service matches the SDK level.
            String loginAPI = FingerprintOptInDialog.appendHost(authData.getString("_kgologin_authority"));

            edit.remove(loginAPI);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                edit.remove(EncryptServiceV23.KEY_PREFIX + loginAPI).apply();

            } else {
                edit.remove(EncryptService.KEY_PREFIX + loginAPI).apply();
            }

        }

        // When a return API action is handled, the return API is called with the return URL's
        // parameters and the success and failure URLs are ignored.
        if (authData.containsKey("_kgologin_return_api")
                && LoginHandler.handleAction(UrlRouter.isKeyguardSecure(activity), activity, authData, AppPrefs.getGlobalPrefs())) {
            // launchLogin parses the same return URL again and passes it to a LoginHandler built
            // around the current activity, which must be a LoginListener.
            launchLogin(returnUrl);
            return;
        }


        final KgoUrlRef returnUrlRef;

        // A success picks the decoded success URL and a failure the decoded failure URL; a missing
        // or unusable URL yields null, and the user is then sent home with an error toast.
        if (success) {
            returnUrlRef = KgoUrlCreator.INSTANCE.create(LoginUtils.getDecodedExtra(authData, "_kgologin_success_url"));
        } else {
            Log.w(logTag, "auth api call failed?!?");
            returnUrlRef = KgoUrlCreator.INSTANCE.create(LoginUtils.getDecodedExtra(authData, "_kgologin_failure_url"));
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (returnUrlRef == null) {
                    Log.e(logTag, "empty login return param");
                    Toast.makeText(activity, StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
                    UrlRouter.goHome(activity);
                }
                else {


                    Log.e(logTag, "finish callback " + returnUrlRef.getFullUrl());
                    PageLoader.allowStateLoss = true;

                    PageLoader.loadPage(activity, returnUrlRef);


                }
            }
        });
    }


}
