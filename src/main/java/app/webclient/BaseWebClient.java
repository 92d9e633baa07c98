/*
 * A WebViewClient that follows page loads, link clicks and bridge messages for the web fragment
 * currently shown by a weakly held ModuleActivity. Bridge callbacks write the shared fields
 * (lastMethod, messageReceived, formAction, formData, alreadyNavigatedBack) and setClickedLink
 * records clicks; onPageFinished reads them to update the fragment's URLs and then resets the
 * per-load ones. Requests that KgoUrlCreator can parse pass through shouldInterceptRequest, which
 * lets UrlRouter take custom schemes and fetches "external" GET pages itself through
 * NetworkClient. Navigations pass through shouldOverrideUrlLoading, which blocks them when neither
 * the network nor an offline copy is available. isStaleView keeps callbacks from a web view that
 * is no longer on screen from changing state.
 */
package app.webclient;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.burgstaller.okhttp.digest.Credentials;

import app.resources.ids.StringIds;
import app.connectivity.BaseActivity;
import app.connectivity.NetworkAwareActivity;
import app.net.CredentialAuthenticator;
import app.net.NetworkClient;
import app.login.ui.BaseWebFragment;
import app.login.ui.KgoWebFragment;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.webview.KgouiWebView;

public class BaseWebClient extends WebViewClient implements JsBridge.JsListener {
    public static final String TAG = BaseWebClient.class.getSimpleName();
    /**
     * Held weakly so this client does not keep the activity alive; every use resolves it through
     * PageLoader.getActivity and checks for null.
     */
    public final WeakReference<ModuleActivity> activityRef;

    /**
     * Set by a GET form message; the next shouldOverrideUrlLoading counts the navigation as
     * clicked and then clears it.
     */
    public boolean alreadyNavigatedBack;
    /**
     * Normalized URL string of the last clicked link; cleared at the end of each non-stale
     * onPageFinished.
     */
    public String clickedLink;
    /**
     * While true, onPageFinished leaves the fragment's lastUrl unchanged, so a load that followed
     * a bridge message does not replace it.
     */
    public boolean messageReceived;
    /**
     * HTTP method of the latest bridge message; onPageFinished resets it to "GET".
     */
    public String lastMethod;
    /**
     * Action URL and data of the latest POST form message, filled only when the current fragment
     * has a web view.
     */
    public String formAction;
    public String formData;

    public BaseWebClient(ModuleActivity activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onPageMessage(JsBridge.AjaxRequest ajaxRequest) {
        // Both fields are read by the next onPageFinished, which resets them.
        lastMethod = ajaxRequest.method;
        messageReceived = true;
    }

    @Override
    public void onPageFinished(WebView view, final String urlString) {
        Log.d(TAG, "onPageFinished: " + urlString);

        // isStaleView answers false when the activity is gone, so the activity is still checked
        // for null below.
        if (isStaleView(view)) {
            return;
        }

        lastMethod = "GET";

        ModuleActivity activity = PageLoader.getActivity(activityRef);
        if (activity != null) {
            activity.setLoaderVisible(false);

            BaseWebFragment fragment = activity.getCurrentPageFragment();
            if (fragment instanceof KgoWebFragment && URLUtil.isNetworkUrl(urlString)) {
                KgoWebFragment webFragment = (KgoWebFragment) fragment;
                String originalUrl = webFragment.originalUrl;
                String lastUrl = webFragment.lastUrl;

                // The first finished network page of a fragment, or any page while lastUrl is
                // still unset, becomes its original URL.
                if (originalUrl == null || lastUrl == null) {
                    webFragment.setOriginalUrl(urlString);
                }

                if (!messageReceived) {
                    webFragment.setLastUrl(urlString);
                }
            }

            if (view instanceof KgouiWebView) {
                // Injected after every finished load, because each navigation replaces the
                // document and any script evaluated in the previous one.
                view.evaluateJavascript(JsBridge.getInterceptHeader(), null);

                // Read the current location, unescaping the returned JSON string
                view.evaluateJavascript("window.location.href", curUrl -> {
                    // The callback receives the result JSON-encoded, so a missing location arrives
                    // as the text null and a string arrives quoted.
                    if (!curUrl.equals("null")) {
                        String curLocation = curUrl.substring(1, curUrl.length() - 1).replace("\\\\", "\\").replace("\\\"", "\"");
                        // The callback runs after the load has finished, so the activity and
                        // fragment are looked up again instead of reusing the ones above.
                        ModuleActivity activity1 = PageLoader.getActivity(activityRef);
                        if (activity1 != null) {
                            BaseWebFragment fragment1 = activity1.getCurrentPageFragment();
                            if (fragment1 instanceof KgoWebFragment && URLUtil.isNetworkUrl(curLocation)) {
                                try {
                                    KgoUrl ajaxUrl = KgoUrlCreator.INSTANCE.create(curLocation);
                                    if (ajaxUrl != null) {
                                        KgoWebFragment webFragment1 = (KgoWebFragment) fragment1;
                                        webFragment1.setLastAjaxUrl(ajaxUrl.getUrlString());

                                        // An existing navigation parent is only replaced when the
                                        // current location carries one.
                                        if (ajaxUrl.getNavigationParent() != null) {
                                            String navParent = ajaxUrl.getNavigationParent();
                                            webFragment1.setNavigationParent(navParent);
                                        }

                                        String lastAccessed = "updateCurrentURL: Last accessed AJAX URL: " + ajaxUrl.getUrlString() +
                                                " | Navigation parent: " + webFragment1.lastNavParent;
                                        Log.d(TAG, lastAccessed);
                                    }
                                } catch (Exception e) {
                                    Log.d(TAG, "Uri exception: " + e.toString());
                                }
                            }
                        }
                    }
                });

                ((KgouiWebView) view).onPageLoaded();
            }
        }

        // A stale view returns before this point and leaves the click and message state as it was.
        setClickedLink(null);
        messageReceived = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Forwards to the older overload so both API levels share one handling path.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        BaseActivity activity = PageLoader.getActivity(activityRef);
        if (activity != null) {
            // Hides the bottom loader that shouldOverrideUrlLoading shows when a navigation
            // starts.
            activity.hideBottomLoader();
        }

        String msg = "Error loading page | " + "Error code: " + errorCode + " : " + description + " | URL: " + failingUrl;
        Log.e(TAG, msg);
    }

    /**
     * Answers the challenge in order: credentials known to CredentialAuthenticator for the realm,
     * then the web view's saved credentials for host and realm, else cancels.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (isStaleView(view)) {
            return;
        }

        Log.d(TAG, "webview got auth challenge! " + view.getUrl());

        // Looked up by realm only; the host is not passed.
        Credentials cred = CredentialAuthenticator.findCredentials("", realm);
        if (cred != null) {
            handler.proceed(cred.getUserName(), cred.getPassword());
            return;
        }

        ModuleActivity activity = PageLoader.getActivity(activityRef);
        if (activity == null) {
            Log.e(TAG, "no activity, cancel auth challenge!");
            handler.cancel();
            return;
        }

        // Use credentials saved by the webview for this host and realm
        if (handler.useHttpAuthUsernamePassword()) {
            String[] httpCredentials;

            // From API 26 saved HTTP auth credentials are read through WebViewDatabase, older
            // versions read them from the WebView itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WebViewDatabase webDb = WebViewDatabase.getInstance(activity);
                httpCredentials = webDb.getHttpAuthUsernamePassword(host, realm);
            } else {
                httpCredentials = view.getHttpAuthUsernamePassword(host, realm);
            }

            // Only a pair of user name and password is used; any other result falls through to
            // cancel.
            if (httpCredentials != null && httpCredentials.length == 2) {
                handler.proceed(httpCredentials[0], httpCredentials[1]);

                return;
            }
        }

        // Nothing here answers the challenge, so the web view's request ends
        handler.cancel();
        // When a click was recorded, that link is loaded again through PageLoader instead of
        // showing the error toast.
        if (!TextUtils.isEmpty(clickedLink)) {
            // Load the link that was clicked previously
            PageLoader.loadUrl(activity, clickedLink);

            return;
        }

        Log.e(TAG, "error - can't handle challenge!");
        Toast.makeText(activity, StringIds.generic_error_description, Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The scheme is normalized to lower case before parsing; requests KgoUrlCreator cannot
        // parse skip straight to the default handling.
        KgoUrlRef kgoUrl = KgoUrlCreator.INSTANCE.create(request.getUrl().normalizeScheme().toString());

        if (kgoUrl != null) {
            if (UrlRouter.handleScheme(PageLoader.getActivity(activityRef), kgoUrl)) {
                // An empty HTML body is returned so the web view shows nothing of its own for a
                // URL the router has taken.
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("".getBytes()));
            }

            Uri reqUrl = request.getUrl();

            String type = null;
            // Uri.getQueryParameter throws on opaque URIs, hence the hierarchy check; a
            // sub-resource without a _kgourl_type parameter goes to the default handling, a
            // main-frame request continues.
            if (reqUrl.isHierarchical()) {
                type = reqUrl.getQueryParameter("_kgourl_type");

                if ((type == null || type.equals("")) && !request.isForMainFrame()) {
                    return super.shouldInterceptRequest(view, request);
                }

            }

            type = kgoUrl.getQueryParam("_kgourl_type");
            // Only GET requests marked as external are fetched here; every other case reaches the
            // default handling at the end.
            if (type != null && type.equals("external") && "GET".equalsIgnoreCase(request.getMethod())) {
                // External pages are fetched here and handed back to the webview; a post, whose
                // body the webview does not hand over, is left to the webview
                try {
                    // The web view's request headers are forwarded to NetworkClient with the URL
                    // from the parsed KgoUrl.
                    Response externResponse = NetworkClient.makeRequest(view.getContext(), kgoUrl.getUrlString(), request.getRequestHeaders());
                    if (externResponse != null) {
                        final WebResourceResponse response;
                        try {
                            String mimeType = externResponse.headers().get("content-type");
                            // the web view takes the bare type and the charset of the content type
                            MediaType contentType = mimeType != null ? MediaType.parse(mimeType) : null;
                            // For a header of "text/html; charset=ISO-8859-1" this gives type
                            // text/html and encoding ISO-8859-1; when the header is missing or
                            // MediaType.parse yields null, text/html and utf-8 are used.
                            mimeType = contentType != null ? contentType.type() + "/" + contentType.subtype() : null;
                            if (mimeType == null) {
                                mimeType = "text/html";
                            }

                            String encoding = contentType != null && contentType.charset() != null ? contentType.charset().name() : null;
                            if (encoding == null) {
                                encoding = "utf-8";
                            }

                            Headers headers = externResponse.headers();

                            final Map<String, String> outputHeaders = new HashMap<>();
                            if (headers != null) {
                                final Set<String> headerNames;
                                // The case-insensitive set merges names that differ only in case,
                                // and headers.get returns the last value of a name, so a repeated
                                // header keeps one value in the map.
                                Set<String> sortedSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                                int size = headers.size();
                                for (int i = 0; i < size; i++) {
                                    sortedSet.add(headers.name(i));
                                }
                                headerNames = Collections.unmodifiableSet(sortedSet);

                                for (String name : headerNames) {
                                    outputHeaders.put(name, headers.get(name));
                                }
                            }

                            String reason = externResponse.message();

                            ResponseBody responseBody = externResponse.body();
                            if (responseBody == null) {
                                // Without a body there is nothing to hand over, so the web view
                                // loads the page itself.
                                return super.shouldInterceptRequest(view, request);
                            }

                            // The body stream is passed to the web view unread.
                            response = new WebResourceResponse(mimeType, encoding, responseBody.source().inputStream());

                            try {
                                response.setResponseHeaders(outputHeaders);
                            } catch (Exception e) {
                                Log.d(TAG, "Exception setting response headers: " + e.toString());
                            }

                            try {
                                // The web view rejects an empty reason phrase, so a blank one is
                                // replaced; codes it refuses, such as 3xx, throw and are only
                                // logged, leaving the response's default status.
                                if (reason.trim().isEmpty()) {
                                    reason = "Unknown";
                                }

                                response.setStatusCodeAndReasonPhrase(externResponse.code(), reason);
                            } catch (Exception e) {
                                Log.d(TAG, "Exception setting response status code and reason: " + e.toString());
                            }

                            return response;
                        } catch (Exception e) {
                            Log.d(TAG, "Exception creating resource response: " + e.toString());
                            return super.shouldInterceptRequest(view, request);
                        }
                    }
                } catch (Exception e) {
                    // A failed fetch falls through to the default handling below.
                    Log.d(TAG, "Exception making request: " + e.toString());
                }
            }
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Forwards to the string overload, which subclasses override.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + urlString);

        if(super.shouldOverrideUrlLoading(view, urlString)) {
            return true;
        }

        KgoUrl url = KgoUrlCreator.INSTANCE.create(urlString);
        // URLs KgoUrlCreator cannot parse are left to the web view.
        if (url == null) {
            return false;
        }

        // True stops a stale view from loading the page.
        if (isStaleView(view)) {
            return true;
        }

        ModuleActivity activity = PageLoader.getActivity(activityRef);
        if (activity != null) {
            // A page may load when the device is online or NetworkClient has the URL available
            // offline.
            boolean connectionEstablished = KurogoApplication.instance.isNetworkConnected() || NetworkClient.isAvailableOffline(url.getUrlString());
            if (!connectionEstablished) {
                String failingUrl = url.getUrlString();

                view.stopLoading();

                KgoUrl detectUrl = KgoUrlCreator.INSTANCE.create(failingUrl);
                // The toast appears only when the re-parsed URL also has no offline copy; the
                // navigation is stopped either way.
                if (detectUrl == null || !NetworkClient.isAvailableOffline(detectUrl.getUrlString())) {
                    NetworkAwareActivity.showToastErrorFromCallback(StringIds.error_connection_not_established_detail);
                }

                return true;
            }

            BaseWebFragment fragment = activity.getCurrentPageFragment();
            if (fragment instanceof KgoWebFragment) {
                KgoWebFragment webFragment = (KgoWebFragment) fragment;

                // The fragment's navigation parent follows the new URL, even when that URL carries
                // none.
                if (webFragment.webView != null) {
                    webFragment.setNavigationParent(url.getNavigationParent());
                }

                // Counts as a click when a GET form message came first or the URL equals
                // clickedLink, which setClickedLink stored in the same normalized form.
                boolean clicked = alreadyNavigatedBack || (url.getUrlString() != null &&
                        url.getUrlString().equals(clickedLink));

                if (clicked) {
                    String resetNav = "Resetting alreadyNavigatedBack to false for fragment tag: " + fragment.getTag();
                    Log.d(TAG, resetNav);

                    alreadyNavigatedBack = false;
                    webFragment.isLoadingPage = false;
                }
            }

            // The loader shown here is hidden again in onReceivedError or by onPageFinished.
            activity.runOnUiThread(() -> {
                activity.showBottomLoader();
            });
        }

        // common case: just like non-ajax website, let webview to handle everything
        return false;
    }

    ///////////////////////// Begin form post handling /////////////////////////

    public void onFormMessage(JsBridge.FormSubmission form) {
        // Any method is recorded; only GET and POST change further state.
        lastMethod = form.method;

        if (lastMethod.equalsIgnoreCase("GET")) {
            alreadyNavigatedBack = true;
        } else if (lastMethod.equalsIgnoreCase("POST")) {
            ModuleActivity activity = PageLoader.getActivity(activityRef);
            if (activity != null) {
                BaseWebFragment fragment = activity.getCurrentPageFragment();
                if (fragment != null && fragment.webView != null) {
                    String logMsg = "nextMessageIsFormRequest: Contents: " + form.data + " | Encoding type: " + form.enctype;
                    Log.d(TAG, logMsg);

                    formAction = form.url;
                    // FormPostWebClient reads and clears these when the web view issues the POST.
                    formData = form.data;
                }
            }
        }
    }

    //////////////////////////// End form post handling ////////////////////////////

    public void setClickedLink(String link) {
        Log.d(TAG, "Set click link: " + link);

        // Null or empty clears the link; a link KgoUrlCreator cannot parse leaves the previous
        // value unchanged.
        if (link == null || link.isEmpty()) {
            clickedLink = null;
            return;
        }

        KgoUrl url = KgoUrlCreator.INSTANCE.create(link);

        if (url != null && url.getUrlString() != null) {
            clickedLink = url.getUrlString();
        }
    }

    /**
     * Returns false (not stale) when the activity is missing, finishing or the app is in the
     * background, so callbacks still run then; otherwise only the current fragment's own web view
     * counts as not stale, e.g. a view from a fragment that was replaced returns true.
     */
    public final boolean isStaleView(WebView view) {
        ModuleActivity activity = PageLoader.getActivity(activityRef);
        if (activity == null || activity.isFinishing() || !KurogoApplication.isInForeground()) {
            return false;
        }

        BaseWebFragment fragment = activity.getCurrentPageFragment();
        if (fragment != null) {
            WebView current = fragment.webView;
            if (current != null && current.equals(view)) {
                return false;
            }
        }

        return true;
    }
}
