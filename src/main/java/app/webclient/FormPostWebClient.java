/*
 * Extends BaseWebClient to follow form POSTs that the bridge reported. When lastMethod is POST and
 * the web view issues a POST request, shouldInterceptRequest parses the stored form data as JSON,
 * applies its navigation parent and clears the stored action and data, then still runs the base
 * interception. The next onPageFinished after such a form updates the fragment's URLs and loader
 * itself instead of calling the base, and resets the form state. On API 24 and up,
 * shouldOverrideUrlLoading marks redirects in redirectPending so that the page finish of a
 * redirect leaves the loader and URLs untouched. Other navigations go through UrlRouter or
 * PageLoader, and true tells the web view not to load the URL itself.
 */
package app.webclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.connectivity.BaseActivity;
import app.login.ui.BaseWebFragment;
import app.login.ui.KgoWebFragment;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;

import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormPostWebClient extends BaseWebClient {
    public static final String FORM_TAG = FormPostWebClient.class.getSimpleName();
    /**
     * Set when the web view reports a redirect; cleared by the next onPageFinished that follows a
     * POST form.
     */
    public boolean redirectPending = false;

    public FormPostWebClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // lastMethod was set to POST by onFormMessage in the base class; any other value takes the
        // base class path.
        boolean lastRequestWasForm = lastMethod != null && lastMethod.equalsIgnoreCase("POST");

        if (lastRequestWasForm) {
            String msg = "onPageFinished: " + url + " | mLastPOSTRequestFormData: " + formData +
                    " | mLastPOSTRequestAction: " + formAction;
            Log.d(TAG, msg);
            // Form state is reset first, so only the first page finish after a POST form takes
            // this branch.
            lastMethod = "GET";
            formData = null;
            formAction = null;

            messageReceived = false;

            ModuleActivity activity = PageLoader.getActivity(activityRef);
            if (activity != null) {
                BaseWebFragment fragment = activity.getCurrentPageFragment();

                if (fragment instanceof KgoWebFragment) {
                    KgoWebFragment webFragment = (KgoWebFragment) fragment;
                    if (webFragment.webView != null) {
                        webFragment.isLoadingPage = false;

                        // The redirect flag is only set on API 24 and up, where redirects are
                        // reported; below that every finish updates the fragment.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (!redirectPending) {
                                if (URLUtil.isNetworkUrl(url)) {
                                    if (webFragment.originalUrl == null) {
                                        webFragment.setOriginalUrl(url);
                                    }

                                    webFragment.setLastUrl(url);
                                    // After a form post the same URL serves as both last URL and
                                    // last AJAX URL.
                                    webFragment.setLastAjaxUrl(url);
                                }

                                activity.setLoaderVisible(false);
                            } else {
                                // This page finish belongs to a redirect; only clear the flag
                                redirectPending = false;
                            }
                        } else {
                            activity.setLoaderVisible(false);

                            if (URLUtil.isNetworkUrl(url)) {
                                if (webFragment.originalUrl == null) {
                                    webFragment.setOriginalUrl(url);
                                }

                                webFragment.setLastUrl(url);
                                webFragment.setLastAjaxUrl(url);
                            }
                        }
                    }
                }
            }

            redirectPending = false;
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /**
     * Intercept some POST requests here and apply the form data stored from the last form message.
     *
     * @param view webview
     * @param request request metadata
     * @return resource response
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        KgoUrl url = KgoUrlCreator.INSTANCE.create(request.getUrl().toString());
        // An unparsable URL returns null before the base class runs, so the web view loads it with
        // no interception.
        if (url == null || url.getUrlString() == null) {
            return null;
        }

        if (request.getMethod().equalsIgnoreCase("POST")) {
            boolean lastRequestWasForm = lastMethod != null && lastMethod.equalsIgnoreCase("POST");

            // Any POST request consumes the stored form data while both fields are set; its URL is
            // not compared with formAction.
            if (lastRequestWasForm) {
                if (formData != null && formAction != null) {
                    Log.d("shouldInterceptRequest", "shouldInterceptRequest: " + request.getUrl().toString());

                    try {
                        BaseActivity activity = PageLoader.getActivity(activityRef);
                        if (activity != null) {
                            activity.showBottomLoader();
                        }

                        // formData must hold a JSON object; if parsing throws, the fields below
                        // are not cleared and stay for the next POST.
                        JSONObject formDataObject = new JSONObject(formData);

                        applyFormPostData(formDataObject);

                        formAction = null;
                        formData = null;
                    } catch (Exception e) {
                        Log.d(FORM_TAG, "Error parsing JSON: " + e.toString());
                    }
                }
            }
        }

        // The base interception still runs for every request that reaches here, form or not.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // request.isRedirect is available since API 24
        if (request.isRedirect()) {
            // The following onPageFinished uses this flag to tell a redirect from the final page.
            redirectPending = true;
        }

        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Only the _kgourl_navigationparent key is acted on; other keys are read and ignored. For
     * {"q":"x","_kgourl_navigationparent":"current"} the fragment's navigation parent becomes
     * "current".
     */
    public final void applyFormPostData(JSONObject formDataObject) {
        try {
            Iterator<String> iter = formDataObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = formDataObject.getString(key);

                if (key.equals("_kgourl_navigationparent")) {
                    ModuleActivity activity = PageLoader.getActivity(activityRef);
                    if (activity != null) {
                        BaseWebFragment fragment = activity.getCurrentPageFragment();
                        if (fragment instanceof KgoWebFragment) {
                            KgoWebFragment webFragment = (KgoWebFragment) fragment;
                            if (webFragment.webView != null) {
                                try {
                                    webFragment.setNavigationParent(value);
                                } catch (Exception e) {
                                    String error = "Error updating navigation data on form POST: " + e.toString();
                                    Log.d(TAG, error);
                                }
                            }
                        }
                    }
                }
            }

            return;
        }
        catch (JSONException e) {
            String logStr = "Error parsing JSON: " + e.toString();
            Log.d(FORM_TAG, logStr);

            return;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + urlString);

        final KgoUrlRef url = KgoUrlCreator.INSTANCE.create(urlString);
        // Unlike the base class, an unparsable URL returns true and is not loaded; the base checks
        // for stale views and connectivity run through super.
        if (url == null || url.getUrlString() == null || super.shouldOverrideUrlLoading(view, urlString)) {
            return true;
        }

        ModuleActivity activity = PageLoader.getActivity(activityRef);
        BaseWebFragment fragment = null;
        if (activity != null) {
            fragment = activity.getCurrentPageFragment();
        }

        if (!(fragment instanceof KgoWebFragment)) {
            Log.d(TAG, "click fragment is null! " + url.getUrlString());
            // Without a web fragment the web view loads the URL itself.
            return false;
        }

        final KgoWebFragment webFragment = (KgoWebFragment) fragment;

        // routeUrl is tried before handleScheme; either one taking the URL stops the web view from
        // loading it.
        if (UrlRouter.routeUrl(activity, url)) {
            Log.d(TAG, "handleKgoUrl handles URL: " + url.getUrlString());
            return true;
        }

        if (UrlRouter.handleScheme(activity, url)) {
            Log.d(TAG, "handleSchemes handles URL: " + url.getUrlString());
            return true;
        }

        boolean clicked = alreadyNavigatedBack || url.getUrlString().equals(clickedLink);

        // The form flag is cleared whether or not this navigation counts as a click.
        alreadyNavigatedBack = false;

        if (!clicked) {
            // A navigation not caused by a recorded click gets the fragment's last URL as its
            // referer.
            fragment.setReferer(webFragment.lastUrl);
            Log.d(TAG, "Not a click? " + webFragment.lastUrl);
        }

        // Matches only a whole path segment, e.g. /a/search/b but not /searchx.
        boolean isSearch = url.getPathSegments().contains("search");
        PageLoader.allowStateLoss = true;

        Log.d(TAG, "Override, set referrer: " + url.getUrlString());

        // Load the page in the current browser
        if ("current".equals(url.getNavigationParent())) {
            activity.runOnUiThread(() -> {
                PageLoader.loadPage(activity, url);
            });
            return true;
        }

        // if the url is a search url, hide the keyboard
        if (isSearch) {
            final InputMethodManager ims = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ims != null) {
                activity.runOnUiThread(() -> ims.hideSoftInputFromWindow(view.getWindowToken(), 0));
            }
        }

        // While UrlRouter.launchingModule is set the web view loads the URL itself; otherwise the
        // router takes it on the UI thread.
        if (!UrlRouter.launchingModule) {
            activity.runOnUiThread(() -> {
                UrlRouter.routeToUrl(activity, url);
            });

            return true;
        }

        return false;
    }
}
