/*
 * Shows a browser fragment for the URL in the first argument, then stores the shared credentials
 * as HTTP auth data for the given host and realm, so the web view can answer an auth challenge. On
 * Android O and later they go into the WebViewDatabase; on older versions they are set on the
 * fragment's web view, and only if that view exists.
 */
package app.navigation;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.burgstaller.okhttp.digest.Credentials;

import app.login.ui.BrowserFragment;
import app.net.CredentialAuthenticator;
import app.url.KgoUrlCreator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public final class HttpAuthRunnable implements Runnable {
    public final String[] args;
    public final ModuleActivity activity;
    public final String host;
    public final String realm;

    public HttpAuthRunnable(String[] args, ModuleActivity activity, String host, String realm) {
        this.args = args;
        this.activity = activity;
        this.host = host;
        this.realm = realm;
    }

    @Override
    public void run() {
        BrowserFragment fragment = BrowserFragment.newInstance(args[0]);
        // The fragment is shown in the application's current activity, which may not be the
        // activity field. args needs at least four entries, because indexes 0 to 3 become
        // loadDataWithBaseURL's base URL, data, MIME type and encoding.
        PageLoader.showFragment((ModuleActivity) KurogoApplication.instance.getCurrentActivity(),
                KgoUrlCreator.INSTANCE.create(args[0]), fragment, args);
        activity.hideBottomLoader();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebViewDatabase wvdb = WebViewDatabase.getInstance(fragment.getContext());
            Credentials creds = CredentialAuthenticator.sharedCredentials;
            wvdb.setHttpAuthUsernamePassword(host, realm, creds.getUserName(), creds.getPassword());
        } else {
            WebView webView = fragment.webView;
            if (webView != null) {
                Credentials creds = CredentialAuthenticator.sharedCredentials;
                webView.setHttpAuthUsernamePassword(host, realm, creds.getUserName(), creds.getPassword());
            }
        }
    }
}
