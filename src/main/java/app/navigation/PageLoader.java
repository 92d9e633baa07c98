/*
 * Drives page navigation inside a ModuleActivity. It resolves a URL or the home page, fetches it
 * with OkHttp, turns the response into a four-entry argument array that a web fragment loads, and
 * swaps that fragment into the content frame. loadPage first lets UrlRouter claim the URL, then
 * enqueues a request whose result goes to a ResponseCallback, which calls back into parseContent,
 * createFragment and showFragment. The static allowStateLoss flag and UrlRouter's
 * returningFromLogin flag are shared state; each is cleared by the one commit or request that
 * reads it.
 */
package app.navigation;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.ids.ViewIds;
import app.error.NativeError;
import app.login.ui.BaseWebFragment;
import app.login.ui.BrowserFragment;
import app.login.ui.BrowserNoNavFragment;
import app.login.ui.KgoWebFragment;
import app.page.model.PageHeader;
import app.net.NetworkClient;
import app.site.SiteManager;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageLoader {
    /**
     * When set, the next showFragment commits allowing state loss and then clears the flag, so it
     * covers a single transaction.
     */
    public static boolean allowStateLoss = false;

    /**
     * Loads the site home page, falling back to the manifest home URL.
     */
    public static void loadHome(ModuleActivity activity) {

        KgoUrlRef siteHomeUrl = KgoUrlCreator.INSTANCE.create(SiteManager.homeUrl);

        // The created ref is checked as well, since create can yield null. If the manifest URL
        // also gives null, nothing is loaded.
        if (SiteManager.homeUrl != null && siteHomeUrl != null) {
            loadPage(activity, siteHomeUrl);
        } else {
            Log.e("e.a.t.b.k", "Site home URL is null, trying manifest home URL instead.");
            KgoUrlRef manifestHomeUrl = KgoUrlCreator.INSTANCE.create(KurogoApplication.getKurogoUrl());
            if (manifestHomeUrl != null) {
                loadPage(activity, manifestHomeUrl);
            }
        }
    }

    /**
     * Loads a page generically, going back home if the URL can't be used.
     */

    public static void loadUrl(ModuleActivity activity, String url) {
        KgoUrlRef routeUrl = KgoUrlCreator.INSTANCE.create(url);

        // Falls back to the home page when the string is null or cannot be made into a URL ref.
        if (url != null && routeUrl != null) {
            loadPage(activity, routeUrl);
        } else {
            Log.e("e.a.t.b.k", "URL string passed to fragment maker is null, going back home instead.");
            loadHome(activity);
        }
    }

    public static void loadPage(ModuleActivity activity, KgoUrlRef page) {

        // Captured before routing, so its tag, which showFragment sets to the shown page's URL,
        // can serve as the Referer.
        BaseWebFragment fragment = activity.getCurrentPageFragment();

        // When UrlRouter handles the URL itself, no request is made and the toolbar is left
        // unchanged.
        if (UrlRouter.routeUrl(activity, page)) {
            return;
        }

        activity.updateToolbarForPage( fragment);
        ResponseCallback callback = new ResponseCallback(activity, page);

        final Request.Builder builder = NetworkClient.createRequestBuilder(page.getUrlString());
        if (builder != null) {
            if (fragment != null) {
                String referer = fragment.getTag();
                activity.showBottomLoader();
                // The loader is shown only when a current fragment exists, and no Referer is sent
                // when the same URL is reloaded.
                if (referer != null && !referer.equals(page.getUrlString())) {
                    builder.header("Referer", referer);
                }
            }

            final Request request = builder.build();

            // After a login, the request bypasses the HTTP cache so that no cached response is
            // used. The flag is cleared right after enqueueing, so only this one request is forced
            // to the network.
            if (UrlRouter.returningFromLogin) {
                OkHttpClient client = NetworkClient.getClient();
                Request.Builder requestBuilder = request.newBuilder();
                requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                final Call call = client.newCall(requestBuilder.build());
                call.enqueue(callback);
                UrlRouter.setReturningFromLogin(false);
            } else {
                final Call call = NetworkClient.getClient().newCall(request);
                call.enqueue(callback);
            }
        }
    }


    public static void loginAndLoad(final ModuleActivity activity, String destinationUrl) {

        activity.setLoaderVisible(true);
        // Uses the destination when it is non-empty and parses, and otherwise the site home URL;
        // create runs twice for a valid destination.
        final KgoUrlRef page = !TextUtils.isEmpty(destinationUrl)
                && KgoUrlCreator.INSTANCE.create(destinationUrl)!=null
                ? KgoUrlCreator.INSTANCE.create(destinationUrl)
                : KgoUrlCreator.INSTANCE.create(SiteManager.homeUrl);

        if(page != null) {
            // Both outcomes clear UrlRouter's launchingModule and returningFromLogin flags, so a
            // failed fetch resets them just as a successful one does.
            NetworkClient.fetch(page.getUrlString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ResponseCallback.handleFailure(e, activity);
                    UrlRouter.launchingModule = false;
                    UrlRouter.setReturningFromLogin(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseCallback.handleResponse(activity, response, page);
                    UrlRouter.launchingModule = false;
                    UrlRouter.setReturningFromLogin(false);
                    // The login loader tag on the toolbar is cleared only on a response, not on
                    // failure.
                    activity.getToolbar().setTag(ViewIds.loginLoader,null);
                }
            });
        }
    }

    /**
     * Builds {final URL, body, MIME type, charset}, or returns null when there is no body or
     * reading it fails. The MIME type is the part of Content-Type before the first semicolon and
     * defaults to text/html; the charset comes from the header's charset parameter and defaults to
     * utf-8. Example: "text/html; charset=ISO-8859-1" gives text/html and ISO-8859-1, while
     * "application/json" gives utf-8. For non-renderable types args[1] stays null and the body is
     * not read.
     */
    public static String[] parseContent(final Response response) {
        // returns null if no contents
        ResponseBody body = response.body();
        if (body != null) {
            String defaultCharset = "utf-8";
            MediaType contentType = body.contentType();
            String[] args = new String[4];
            if (contentType != null && !TextUtils.isEmpty(contentType.toString())) {
                String[] typeSplit = contentType.toString().split(";", 2);
                if (typeSplit.length == 0) {
                    args[2] = "text/html";
                    args[3] = defaultCharset;
                } else {
                    if (TextUtils.isEmpty(typeSplit[0])) {
                        args[2] = "text/html";
                    } else {
                        args[2] = typeSplit[0].trim();
                    }
                    if (typeSplit.length > 1) {
                        if (!TextUtils.isEmpty(typeSplit[1])) {
                            // A non-empty parameter part without a charset, such as "boundary=x",
                            // still falls back to utf-8.
                            args[3] = contentType.charset() != null ? contentType.charset().name() : defaultCharset;
                        } else {
                            args[3] = defaultCharset;
                        }
                    } else {
                        args[3] = defaultCharset;
                    }
                }
            } else {
                args[2] = "text/html";
                args[3] = defaultCharset;
            }

            // The URL of the final request, after any redirects, serves as both base URL and
            // history URL in displayContent.
            args[0] = response.request().url().toString();//for base url
            if (PageLoader.isRenderable(args[2])) {
                try {
                    // string() consumes the body, so it can be read only once per response.
                    args[1] = body.string();//contents
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("k", "i/o exception in fragment: " + e.getMessage());
                    NativeError.forCode(112, null);
                    Log.w("k", "have a Kurogo Error");
                    return null;
                }
            }
            return args;
        }
        return null;
    }

    public static void showHome(ModuleActivity activity, KgoUrlRef page) {
        // With flag 0, entries above the home entry are popped and the home entry itself stays,
        // then the page loads on top of it.
        activity.getSupportFragmentManager().popBackStack(SiteManager.homeUrl, 0);
        loadPage(activity, page);
    }


    //careful here, the contents could be anything
    public static void displayContent(BaseWebFragment fragment, String[] args) {
        // showFragment calls this only after executePendingTransactions, so the replace has
        // already run when the data is loaded.
        fragment.webView.loadDataWithBaseURL(args[0], args[1], args[2], args[3], args[0]);
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).hideBottomLoader();
        }
    }

    /**
     * Non-external pages get a KgoWebFragment that carries the URL in its arguments, plus the
     * parsed page options. External pages with _kgourl_nativebrowser get a no-nav browser for
     * "internal_page", or a KgoWebFragment when their host matches that of the current
     * KgoWebFragment's original URL. Every other case falls back to a BrowserFragment, and only
     * the direct external return skips setReferer.
     */
    public static BaseWebFragment createFragment(ModuleActivity activity,
                                                 PageHeader pageDetail,
                                                 String referer,
                                                 KgoUrlRef page) {
        KgoUrlRef kgoUrl;
        String toLoad;
        BaseWebFragment fragment = null;

        if (!page.isType("external")) {

            toLoad = page.getUrlString();
            fragment = new KgoWebFragment();

            Bundle bundle = new Bundle();
            bundle.putString("url", toLoad);
            fragment.setArguments(bundle);
            ((KgoWebFragment) fragment).pageOptions = pageDetail;

        } else if (page.hasParam("_kgourl_nativebrowser")) {
            if("internal_page".equals
                    (page.getQueryParam("_kgourl_nativebrowser"))) {
                fragment = BrowserNoNavFragment.newInstance(page.getUrlString());
                ((BrowserNoNavFragment) fragment).pageState = pageDetail;
            } else {
                BaseWebFragment frag = activity.getCurrentPageFragment();
                if (frag instanceof KgoWebFragment) {
                    // Example: an original URL on host a.example and a page on a.example stay in a
                    // KgoWebFragment. A different or null host leaves fragment null, which drops
                    // to BrowserFragment.
                    kgoUrl = KgoUrlCreator.INSTANCE.create((((KgoWebFragment) frag).originalUrl));
                    if (kgoUrl == null ||
                            TextUtils.isEmpty(kgoUrl.getUrlString()) ) {
                        fragment = null;
                    } else {
                        String mainHost = Uri.parse(kgoUrl.getUrlString()).getHost();
                        String currentHost = Uri.parse((page.getUrlString())).getHost();
                        if (currentHost != null && currentHost.equals(mainHost)) {
                            toLoad = page.getUrlString();
                            fragment = new KgoWebFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("url", toLoad);
                            fragment.setArguments(bundle);
                            ((KgoWebFragment) fragment).pageOptions = pageDetail;
                        }
                    }
                }
            }

        } else {
            // external pages without a native browser hint open directly, without a referer
            return BrowserFragment.newInstance(page.getUrlString());
        }
        if (fragment == null) {
            fragment = BrowserFragment.newInstance(page.getUrlString());
        }

        fragment.setReferer(referer);
        return fragment;
    }


    /**
     * Replaces the content frame with the fragment tagged by the page URL; loadPage reads that tag
     * as the Referer and showHome pops by it. A page whose navigation parent is "current" replaces
     * without a back-stack entry and inherits the current fragment's original URL; any other page
     * is pushed onto the back stack.
     */
    public static void showFragment(ModuleActivity activity,
                                    KgoUrlRef page,
                                    BaseWebFragment fragment,
                                    String[] args) {

        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if("current".equals(page.getNavigationParent())) {
            BaseWebFragment currentFragment = activity.getCurrentPageFragment();
            if( currentFragment instanceof KgoWebFragment &&
                    fragment instanceof KgoWebFragment) {
                String originalUrl = ((KgoWebFragment) currentFragment).originalUrl;
                ((KgoWebFragment) fragment).setOriginalUrl(originalUrl);
            }
            transaction.replace(ViewIds.content_frame, fragment,
                    page.getUrlString());
        } else {
            transaction.replace(ViewIds.content_frame, fragment,
                    page.getUrlString());
            // add the transaction to the back stack under the page URL
            String backStackName = page.getUrlString();
            // Adds the entry to the back stack under the page URL.
            if (!transaction.isAddToBackStackAllowed()) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(backStackName);
        }
        if (allowStateLoss) {
            transaction.commitAllowingStateLoss();
            allowStateLoss = false;
        } else {
            transaction.commit();
        }
        // commit on its own is asynchronous; running it here puts the fragment in place before its
        // content is loaded.
        manager.executePendingTransactions();
        displayContent(fragment, args);

        if (fragment instanceof KgoWebFragment) {
            PageHeader pageDetail = ((KgoWebFragment) fragment).pageOptions;
            if (pageDetail != null) {
                ((KgoWebFragment) fragment).applyPageOptions(pageDetail);
            }
        } else if (fragment instanceof BrowserFragment) {
            // A BrowserFragment with page state takes its pull-to-refresh setting from that state
            // and also stores the flag as the layout's tag.
            PageHeader state = ((BrowserFragment) fragment).pageState;
            if (state != null) {
                ModuleActivity browserActivity = (ModuleActivity) ((BrowserFragment) fragment).getActivity();
                if (browserActivity == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else {
                    if (state != null) {
                        (((BrowserFragment) fragment).swipeRefreshLayout)
                                .setEnabled(state.pullToRefresh);
                        (((BrowserFragment) fragment).swipeRefreshLayout)
                                .setTag(state.pullToRefresh);
                    } else {
                        (((BrowserFragment) fragment).swipeRefreshLayout).setEnabled(false);
                        (((BrowserFragment) fragment).swipeRefreshLayout).setTag(false);
                    }
                }
            }

        }
        // The toolbar is updated again after the fragment is shown; loadPage did so before the
        // request using the previous fragment.
        activity.updateToolbarForPage(fragment);
    }

    /**
     * Returns the referenced activity only while it still exists and the app is in the foreground,
     * and null otherwise.
     */
    public static ModuleActivity getActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity != null && KurogoApplication.isInForeground()) {
            return activity;
        }
        Log.w("k", "dropping fragment transaction, callback returned to null activity");
        return null;
    }

    public static boolean isRenderable(String mimetype) {
        return !(mimetype.equals("application/pdf") || mimetype.equals("image/*"));
    }

}
