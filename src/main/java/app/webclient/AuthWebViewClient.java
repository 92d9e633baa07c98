/*
 * Serves an in-app browser fragment by answering HTTP auth challenges and deciding which
 * navigations the WebView loads itself. Every callback first resolves the weakly held fragment and
 * does nothing, or blocks the navigation, when the fragment is gone or not visible. A challenge
 * from the configured base host is answered with credentials from CredentialAuthenticator.
 * Otherwise the WebView's saved username and password pair is used, and with no pair the challenge
 * is cancelled. Link clicks go to UrlRouter first; in a BrowserNoNavFragment, http(s) links to
 * another host are routed to a new internal browser fragment.
 */
package app.webclient;

import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.burgstaller.okhttp.digest.Credentials;

import app.resources.ids.StringIds;
import app.net.CredentialAuthenticator;
import app.login.ui.BrowserFragment;
import app.login.ui.BrowserNoNavFragment;
import app.navigation.UrlRouter;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.url.MutableKgoUrl;

import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;

public class AuthWebViewClient extends WebViewClient {
    public static final String TAG = AuthWebViewClient.class.getSimpleName();
    /**
     * Held weakly so this client does not keep the fragment reachable, which is why every callback
     * checks get() for null before use.
     */
    public final WeakReference<BrowserFragment> pageRef;
    /**
     * Only the host of the base URL is kept, so its path and port play no part in matching. It
     * stays null when no base URL is given or the URL has no host, and then isBaseHost is false
     * for every host.
     */
    private final String baseHost;

    public AuthWebViewClient(BrowserFragment protectedPage, String baseUrl) {
        super();
        pageRef = new WeakReference<BrowserFragment>(protectedPage);
        baseHost = baseUrl != null ? Uri.parse(baseUrl).getHost() : null;
    }

    private boolean isBaseHost(String host) {
        // Case-insensitive, so a challenge from "Portal.Host" matches a base host of
        // "portal.host". A null on either side gives false.
        return host != null && baseHost != null && baseHost.equalsIgnoreCase(host);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        BrowserFragment protectedPage = pageRef.get();
        if (protectedPage == null || !protectedPage.isVisible()) {
            Log.w(TAG, "no fragment when page finished");
            return;
        }

        protectedPage.hideLoaderAndRefresh();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        BrowserFragment protectedPage = pageRef.get();
        if (protectedPage == null || !protectedPage.isVisible()) return;

        // Stored credentials are looked up only for the base host, so challenges from any other
        // host never receive them.
        Credentials credentials = isBaseHost(host) ? CredentialAuthenticator.findCredentials("", realm) : null;
        if (credentials != null) {
            handler.proceed(credentials.getUserName(), credentials.getPassword());
        } else {
            // The handler reports false when the WebView's stored pair should not be reused, and
            // the challenge is then cancelled without a toast.
            if (handler.useHttpAuthUsernamePassword()) {
                String[] preUsernamePassword = null;
                // From API 26 the saved pair is read from WebViewDatabase, and older releases read
                // it through the WebView itself. Both are keyed by host and realm.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    preUsernamePassword = WebViewDatabase.getInstance(protectedPage.getContext()).getHttpAuthUsernamePassword(host, realm);
                } else {
                    preUsernamePassword = view.getHttpAuthUsernamePassword(host, realm);
                }

                // Only a username and password pair is used. With no pair the challenge is
                // cancelled and a toast is shown.
                if (preUsernamePassword != null && preUsernamePassword.length == 2) {
                    handler.proceed(preUsernamePassword[0], preUsernamePassword[1]);
                } else {
                    Log.e(TAG, "no credentials to handle challenge!");
                    handler.cancel();
                    Toast.makeText(protectedPage.getActivity(), protectedPage.getString(StringIds.generic_error_description), Toast.LENGTH_SHORT).show();
                }
            } else {
                handler.cancel();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        BrowserFragment page = pageRef.get();
        // Returning true while the fragment is gone or hidden makes the WebView drop the
        // navigation instead of loading it.
        if (page == null || !page.isVisible()) return true;

        // If the URL cannot be parsed this is null, and the method falls through to false so the
        // WebView loads it as usual.
        KgoUrlRef parsedUrl = KgoUrlCreator.INSTANCE.create(url);

        // This navigation may be external to the app, handle it with the UrlRouter.
        if (parsedUrl != null) {
            FragmentActivity pageHostActivity = pageRef.get().getActivity();
            // A false result from handleScheme means the router did not take the URL, so only
            // http(s) links inside a no-nav fragment are considered further.
            if (pageHostActivity instanceof ModuleActivity &&
                    !UrlRouter.handleScheme((ModuleActivity) pageHostActivity, parsedUrl)) {
                final String scheme = parsedUrl.getScheme();
                if (scheme != null && !scheme.isEmpty()
                        && (scheme.equals("http") || scheme.equals("https"))
                        && page instanceof BrowserNoNavFragment) {
                    // Open the link in a new in-app browser fragment when the host changes.
                    KgoUrl webViewKgoUrl = KgoUrlCreator.INSTANCE.create(view.getUrl());

                    KgoUrlRef urlToLoadKgoUrl = KgoUrlCreator.INSTANCE.create(url);

                    // Rerouted to a new internal browser fragment only when the two navigation
                    // Uris have different hosts; otherwise loaded in place.
                    if (webViewKgoUrl != null &&
                            urlToLoadKgoUrl != null &&
                            webViewKgoUrl.getNavigationUri() != null &&
                            urlToLoadKgoUrl.getNavigationUri() != null &&
                            hostsDiffer(webViewKgoUrl.getNavigationUri(), urlToLoadKgoUrl.getNavigationUri())) {

                        ((MutableKgoUrl) urlToLoadKgoUrl).addParam("_kgourl_nativebrowser", "internal");
                        // The URL is tagged with _kgourl_nativebrowser=internal before being
                        // routed, and returning true keeps the current WebView on its page.
                        UrlRouter.routeToUrl((ModuleActivity) page.getActivity(), urlToLoadKgoUrl);

                        return true;
                    }
                }
            } else if (pageHostActivity instanceof ModuleActivity) {
                return true; // handled by the router, so the WebView does not load it as well
            }
        }

        // The WebView loads the URL itself in these cases: same-host links, links the router
        // declined that are not http(s) or not in a no-nav fragment, hosts that are not a
        // ModuleActivity, and unparsed URLs.
        return false;
    }

    /**
     * Whether the two Uris have different hosts (case-insensitive; a null host differs from any
     * other host).
     */
    private static boolean hostsDiffer(Uri first, Uri second) {
        String firstHost = first.getHost();
        String secondHost = second.getHost();
        // Worked cases: "A.host" vs "a.host" gives false. null vs "a.host" gives true. null vs
        // null gives false, so two host-less Uris count as the same host.
        return firstHost == null ? secondHost != null : !firstHost.equalsIgnoreCase(secondHost);
    }
}
