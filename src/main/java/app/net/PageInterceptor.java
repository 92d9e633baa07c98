/*
 * Runs on each HTTP call that passes through OkHttp. It adds a Referer taken from the page on
 * screen, retries calls that return no response, handles 504 results, follows redirects itself and
 * passes login redirects to the UI. A response served only from cache triggers a network-forced
 * copy of the request. That copy is enqueued on NetworkClient.client with responseCallback, which
 * pushes the fresh page into the visible fragment through updatePageContent. The flag map built in
 * intercept links the two paths: it becomes the copy's tag, and hasRequestFlag reads it back both
 * here and in the callback. Successful network responses also feed their caching options and
 * headers to PageHeader.
 */
package app.net;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.connectivity.NetworkAwareActivity;
import app.core.LoginCallback;
import app.dialogs.LoginUtils;
import app.login.ui.BaseWebFragment;
import app.login.ui.KgoWebFragment;
import app.login.ui.LoginFragment;
import app.navigation.LoginRunnable;
import app.navigation.PageLoader;
import app.navigation.UrlRouter;
import app.page.model.PageHeader;
import app.resources.ids.StringIds;
import app.url.KgoUrl;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.http.RealInterceptorChain;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageInterceptor implements Interceptor {

    /**
     * Static so the callback can share it. A null response or a 504 counts as unusable, and a 504
     * is closed here, so a caller that gets true must not read the body.
     */
    public static boolean isUnusableResponse(final Response response){
        if(response == null){
            return true;
        }
        if(response.code() == 504){
            response.close();
            return true;
        }
        return false;
    }

    /**
     * It subclasses IOException so it can leave intercept through OkHttp's chain. intercept throws
     * it when a background request reaches the network and gets a 401, and for an enqueued call
     * that lands in onFailure.
     */
    public static class UnauthorizedException extends IOException {
        public UnauthorizedException(String detailMessage) {
            super(detailMessage);

        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response;

        boolean isRedirectResponse;
        int redirectCount = 0;
        String redirectedUrl;
        // These key strings must match the ones responseCallback checks. The map below collects
        // the flags for this call and becomes the tag of the background refresh only, so a
        // redirect followed here shows up there as redirectRequest=true.
        String backgroundRefreshKey = "backgroundRequest";
        String redirectRequestKey = "redirectRequest";
        Map<String, String> map = new HashMap<>();

        // The cast relies on OkHttp's internal chain class. Its four-argument proceed, used for
        // every call below, passes on the chain's stream allocation, stream and connection.
        RealInterceptorChain realInterceptorChain = (RealInterceptorChain) chain;
        Request originalRequest = realInterceptorChain.request();
        Request.Builder request = originalRequest.newBuilder();

        String referrerUrlString = null;
        // The referrer comes from the page on screen. With no current activity, or one that is not
        // a ModuleActivity, no Referer header is added.
        AppCompatActivity appContainer = KurogoApplication.instance.getCurrentActivity();
        if  (appContainer instanceof ModuleActivity) {
            ModuleActivity moduleActivity = (ModuleActivity)appContainer;
            BaseWebFragment baseWebFragment = moduleActivity.getCurrentPageFragment();
            KgoWebFragment kgoWebFragment = null;
            if (baseWebFragment instanceof KgoWebFragment)
                kgoWebFragment = (KgoWebFragment) baseWebFragment;

            if (kgoWebFragment != null) {
                KgoUrl referrer = null;
                // When UrlRouter.matchesOriginalUrl holds for the fragment, the referrer is the
                // originalUrl of the fragment one step back on the back stack, if that one is also
                // a KgoWebFragment. Otherwise it is the current fragment's lastUrl.
                if (UrlRouter.matchesOriginalUrl(kgoWebFragment)) {
                    BaseWebFragment previousFragment = UrlRouter.getFragmentFromBackStack(moduleActivity, 1);
                    if (previousFragment instanceof KgoWebFragment) {
                        referrer = KgoUrlCreator.INSTANCE.create(((KgoWebFragment) previousFragment).originalUrl);
                    }
                } else {
                    referrer = KgoUrlCreator.INSTANCE.create(kgoWebFragment.lastUrl);
                }
                // The KgoUrl form of the address is what gets sent, and the same string is added
                // again to the background refresh further down.
                if (referrer != null) {
                    referrerUrlString = referrer.getUrlString();
                }
                if (referrerUrlString != null) {
                    request.header("Referer", referrerUrlString);
                }
            }
        }
        Request workingRequest = request.build();
        // originalUrl keeps the address from before any redirect. The header bookkeeping and the
        // background refresh below use it rather than the final URL.
        String originalUrl = workingRequest.url().toString();
        response = realInterceptorChain.proceed(
                workingRequest,
                realInterceptorChain.streamAllocation(),
                realInterceptorChain.httpStream(),
                (RealConnection) realInterceptorChain.connection());
        // A null result is retried from the untouched original request, so the retries carry no
        // Referer. retryCount runs from 0 to 3, which gives up to four more attempts before the
        // IOException.
        if (response == null) {
            int maxRetries = 3;
            int retryCount = 0;
            while(response == null && retryCount <= maxRetries){
                response = realInterceptorChain.proceed(
                        originalRequest.newBuilder().build(),
                        realInterceptorChain.streamAllocation(),
                        realInterceptorChain.httpStream(),
                        (RealConnection) realInterceptorChain.connection());
                retryCount++;
            }
            if(response == null) {
                Log.e("e.a.m.e", "Hit max retries");
                throw new IOException("Hit max retries");
            }
        }
        // A 504 is treated as a failed load. In the background the call fails at once; with no
        // network, a NetworkAwareActivity on screen gets the connectivity broadcast so it can show
        // its error state.
        if (response.code() == 504) {
            if (!KurogoApplication.isInForeground()) {
                response.close();
                throw new IOException("App is not active");
            }
            if (!KurogoApplication.isNetworkAvailable(KurogoApplication.instance)) {
                Log.e("e.a.m.e", "network problem, show error loading page");
                if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkAwareActivity)
                    LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity()).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

                response.close();
                throw new IOException("Network problem, show error loading page");
            } else {
                //There is a network connection, but we should have no cache
                //Perform another request with forced network
                request = originalRequest.newBuilder();
                request.cacheControl(CacheControl.FORCE_NETWORK);
                // OkHttp will not start a new proceed on the same chain while an earlier response
                // is still open, so each response is closed before the next call, here and in the
                // redirect loop.
                response.close();
                response = realInterceptorChain.proceed(
                        request.build(),
                        realInterceptorChain.streamAllocation(),
                        realInterceptorChain.httpStream(),
                        (RealConnection) realInterceptorChain.connection());
                if (response == null) {
                    Log.e("e.a.m.e", new StringBuilder()
                            .append("no cache response, no response force network ")
                            .append(originalRequest.url().toString())
                            .toString());
                    throw new IOException("no cache response, no response on force network");
                }
            }
        }
        // isRedirectResponse counts a 201 as well as a 3xx that carries a Location.
        isRedirectResponse = isRedirectResponse(response);
        if (isRedirectResponse) {
            while (isRedirectResponse){
                String urlLocation = response.header("Location");
                if (urlLocation != null && !urlLocation.isEmpty()){
                    HttpUrl resolved = response.request().url().resolve(urlLocation);
                    if (resolved != null) {
                        urlLocation = resolved.toString();
                    }
                }

                // A 201 with no Location, or an empty one, ends the loop, and the 201 itself goes
                // on to the checks below.
                if (urlLocation == null || urlLocation.isEmpty())
                    break;
                redirectedUrl = urlLocation;
                KgoUrlRef redirectedKgoUrlRef = KgoUrlCreator.INSTANCE.create(redirectedUrl);
                // A login target ends the redirect chain, and the redirect response is returned
                // unchanged. While UrlRouter.launchingModule is set, a login redirect is followed
                // like any other.
                if (redirectedKgoUrlRef != null && redirectedKgoUrlRef.isLogin() && LoginUtils.isLoginUrl(redirectedUrl.toString())
                        && !UrlRouter.launchingModule) {
                    if (!KurogoApplication.isInForeground()) {
                        Log.w("e.a.t.b.d", "cannot process redirect to login, app is not in focus");
                    } else {
                        // The flag is set before the hand-off. In this method it is cleared again
                        // only on the login-return path.
                        UrlRouter.launchingModule = true;
                        appContainer = KurogoApplication.instance.getCurrentActivity();
                        // A redirect to LoginCallback.loginReturnUri carries the login result and
                        // is handled directly on this thread. Any other login URL is opened by
                        // LoginRunnable on the UI thread of the current activity.
                        if (redirectedKgoUrlRef.getUrl().startsWith(LoginCallback.loginReturnUri) && appContainer instanceof ModuleActivity) {
                            LoginFragment.handleLoginResult((ModuleActivity)appContainer, redirectedKgoUrlRef.getFullUrl());
                            UrlRouter.launchingModule = false;
                        } else {
                            appContainer.runOnUiThread(new LoginRunnable(appContainer, redirectedKgoUrlRef));
                        }
                    }
                    return response;
                }
                try {
                    String redirectKey = redirectRequestKey;
                    String redirectValue = "true";
                    // The redirect flag is only recorded here. It takes effect when the map is
                    // attached to a background refresh.
                    map.put(redirectKey, redirectValue);
                    // Each hop is rebuilt from the original request, keeping its method and
                    // headers but not the Referer added above. It forces the network, so no cached
                    // copy of the target is used.
                    request = originalRequest.newBuilder();
                    request.url(redirectedUrl);
                    request.cacheControl(CacheControl.FORCE_NETWORK);
                    response.close();
                    response = realInterceptorChain.proceed(request.build(),
                            realInterceptorChain.streamAllocation(),
                            realInterceptorChain.httpStream(),
                            (RealConnection) realInterceptorChain.connection());
                } catch (Exception e) {
                    String errorMessage = new StringBuilder().append("Unable to follow HTTP Location redirect: ")
                            .append(redirectedUrl).append(" | Error: ").append(e.getMessage()).toString();
                    // An I/O error fails the request; a Location that is no http(s) URL goes back to the caller.
                    if (e instanceof IOException) {
                        throw new IOException(errorMessage, e);
                    }
                    break;
                }

                // The check runs before the increment, so redirectCount is one less than the hops
                // followed so far. The twelfth hop therefore ends in the IOException, whatever its
                // status.
                if (redirectCount > 10) {
                    response.close();
                    throw new IOException("Hit max redirects");
                }
                isRedirectResponse = isRedirectResponse(response);
                redirectCount++;
            }
        }
        // The first branch covers calls that are not background refreshes, plus background
        // refreshes answered from cache. The second covers background refreshes that reached the
        // network.
        if (response.networkResponse() == null || !hasRequestFlag(originalRequest, backgroundRefreshKey)) {
            if (response.isSuccessful()) {
                // Only a response taken purely from cache starts a refresh; a revalidated response
                // that has a network part does not. No refresh is started while a module is being
                // launched.
                if(response.cacheResponse() != null && response.networkResponse() == null){
                    // Served from the cache: refresh it over the network in the background.
                    if(!UrlRouter.launchingModule){
                        OkHttpClient client = NetworkClient.client;

                        // The cached entry's ETag becomes If-None-Match, so an unchanged page can
                        // answer 304. When the refresh comes back through this interceptor, the
                        // background branch below turns that 304 into an IOException.
                        String eTag = response.headers().get("ETag");
                        String backgroundRefreshValue = "true";
                        map.put(backgroundRefreshKey, backgroundRefreshValue);
                        request = originalRequest.newBuilder();
                        request.cacheControl(CacheControl.FORCE_NETWORK);
                        // The map is stored under Object.class, the key hasRequestFlag reads. It
                        // carries backgroundRequest=true, and also redirectRequest=true when a
                        // redirect was followed above.
                        request.tag(Object.class, map);
                        if (referrerUrlString != null) {
                            request.header("Referer", referrerUrlString);
                        }
                        // If-None-Match:<etag>
                        if (!TextUtils.isEmpty(eTag)) {
                            String eTagTrimmed = response.headers().get("ETag");
                            if (eTagTrimmed != null) {
                                request.header("If-None-Match", eTagTrimmed);
                            }
                        }
                        KgoUrl secondRequestUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
                        // The refresh is enqueued only when the URL parses, is not of type api,
                        // and either has an ETag or is not of type external. For example, an
                        // external page with no ETag is not refreshed.
                        if(secondRequestUrl != null && !secondRequestUrl.isType("api") && (!TextUtils.isEmpty(eTag) || !secondRequestUrl.isType("external"))){
                            Call call = client.newCall(request.build());
                            call.enqueue(responseCallback);
                        } else {
                            client.newCall(request.build());
                        }
                    }
                } else {
                    // A foreground response that did not come purely from cache has its caching
                    // options and headers recorded under the KgoUrl form of the address. The
                    // background branch below passes originalUrl unchanged instead.
                    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(originalUrl);
                    if (kgoUrl != null) {
                        PageHeader.cacheOptions(response, kgoUrl.getUrlString());
                        PageHeader.applyHeaders(response.headers().toMultimap());
                    }
                }
            } else {
                // Failed responses on this path are only logged and are still returned to the
                // caller.
                Log.w("e.a.m.e", new StringBuilder().append("Unsuccessful response from URL: ").append(response.request().url()).append(" | Code: ").append(response.code()).append(": ").append(response.message()).toString());
            }
        } else {
            // For a background refresh that reached the network, success updates the caching
            // options and headers. A 304 or a 401 ends the call with an exception, and other
            // failures are logged and returned.
            if (response.isSuccessful()){
                PageHeader.cacheOptions(response, originalUrl);
                PageHeader.applyHeaders(response.headers().toMultimap());
            } else {
                if (response.code() == 304) {
                    String message = "Cache is up to date";
                    response.close();
                    throw new IOException(message);
                } else {
                    Log.w("e.a.m.e", new StringBuilder()
                            .append("Force network call is not successful for URL: ")
                            .append(response.request().url())
                            .append(" | Code: ").append(response.code())
                            .append(": ").append(response.message())
                            .toString());
                    if(response.code() == 401) {
                        response.close();
                        throw new UnauthorizedException(originalUrl + " responded with a 401 status code");
                    }
                }
            }
        }

        return response;
    }

    /**
     * A flag counts only when the tag under Object.class is a HashMap holding the key with a value
     * Boolean.parseBoolean accepts. "true" or "TRUE" give true; "yes" or a missing key give false.
     */
    public final boolean hasRequestFlag(final Request request, final String flag){
        Object tag = request.tag(Object.class);
        if (tag instanceof HashMap) {
            @SuppressWarnings("unchecked") Map<String, String> map = (Map<String, String>) request.tag(Object.class);
            if (map != null) {
                Object stringValue = map.get(flag);
                if (stringValue != null) {
                    return Boolean.parseBoolean(stringValue.toString());
                }
            }
        }
        return false;
    }

    /**
     * A 201 counts whatever its headers, but a 3xx only with a non-empty Location. A 302 with a
     * Location is a redirect; a 304 without one is not.
     */
    public final boolean isRedirectResponse(Response response){
        boolean isRedirectCode = response.code() >= 300 && response.code() < 400;
        String urlLocation = response.header("Location");
        boolean hasUrl = urlLocation != null && !urlLocation.isEmpty();
        return response.code() == 201 || (isRedirectCode && hasUrl);
    }

    // Callback for background request
    public final Callback responseCallback = new Callback() {
        // A failed refresh leaves the displayed page as it is. Only when the device has no network
        // does a NetworkAwareActivity on screen get the connectivity broadcast.
        @Override
        public void onFailure(Call call, IOException e) {
            if(!KurogoApplication.isNetworkAvailable(KurogoApplication.instance)){
                if(KurogoApplication.instance.getCurrentActivity() instanceof NetworkAwareActivity) {
                    LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                            .sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // isUnusableResponse has already closed a 504. Every other response is closed at the
            // end of this block, after its content has been read.
            if(!isUnusableResponse(response)) {
                if (response.isSuccessful()) {
                    final String backgroundRefreshKey = "backgroundRequest";
                    final String redirectRequestKey = "redirectRequest";
                    // A refresh that followed a redirect updates the current page without the
                    // fragment tag check. Other refreshes must match the fragment that is showing.
                    if (hasRequestFlag(response.request(), backgroundRefreshKey)) {
                        if (hasRequestFlag(response.request(), redirectRequestKey)) {
                            if (response.networkResponse() != null && response.cacheResponse() == null ) { // only responses that came from the network
                                PageHeader options = PageHeader.parseHeaders(response.headers().toMultimap());
                                if (options != null) {
                                    // Content is parsed on this callback thread; only the display
                                    // step moves to the UI thread, inside updatePageContent.
                                    String[] pageContent = PageLoader.parseContent(response);
                                    if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                        ModuleActivity activity = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                                        updatePageContent(activity, pageContent, options);
                                    }
                                }
                            }
                        } else {
                            AppCompatActivity appContainer = KurogoApplication.instance.getCurrentActivity();
                            if (appContainer instanceof ModuleActivity) {
                                ModuleActivity activity = (ModuleActivity) appContainer;
                                BaseWebFragment fragment = activity.getCurrentPageFragment();
                                if (fragment != null) {
                                    String fragmentTag = fragment.getTag();
                                    // The request URL is converted to its KgoUrl form before the
                                    // comparison, so only the fragment whose tag equals that
                                    // string is updated. A refresh for a page the user has left is
                                    // dropped.
                                    KgoUrl kgoUrl = KgoUrlCreator.INSTANCE.create(response.request().url().toString());

                                    String requestedUrl;
                                    if (kgoUrl != null) {
                                        requestedUrl = kgoUrl.getUrlString();
                                    } else {
                                        requestedUrl = null;
                                    }

                                    if (fragmentTag != null && fragmentTag.equals(requestedUrl)) {
                                        if (response.networkResponse() != null && response.cacheResponse() == null ) { // only responses that came from the network
                                            PageHeader newHeader = PageHeader.parseHeaders(response.headers().toMultimap());
                                            if (newHeader != null) {
                                                // With refreshOnReturn set and the stale-refresh
                                                // header equal to "0", the page data is sent as a
                                                // local broadcast instead of being applied directly.
                                                // The broadcast goes out only while a ModuleActivity
                                                // is in the foreground.
                                                String autoRefresh = response.header("X-Kurogo-Page-AutoRefreshStale");
                                                String pageAutoRefresh = autoRefresh;
                                                String[] pageContent = PageLoader.parseContent(response);

                                                if (newHeader.refreshOnReturn && pageAutoRefresh != null && pageAutoRefresh.equals("0")) {
                                                    Intent intent = new Intent("e.a.y.a");
                                                    intent.putExtra("PageOptions", newHeader);
                                                    intent.putExtra("PageContent", pageContent);
                                                    if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                        LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity()).sendBroadcast(intent);
                                                    }
                                                } else if (KurogoApplication.isInForeground() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                    ModuleActivity activity2 = (ModuleActivity) KurogoApplication.instance.getCurrentActivity();
                                                    updatePageContent(activity2, pageContent, newHeader);
                                                } else {
                                                    Log.e("e.a.m.e", new StringBuilder()
                                                            .append("cannot update page with new content - is app active? ")
                                                            .append(KurogoApplication.isInForeground()).toString());
                                                }

                                            }
                                        }
                                    } else {
                                        String message = "Fragment tag mismatch | Request URL: " + requestedUrl + " | Current Fragment Tag: " + fragmentTag;
                                    }
                                }
                            }
                        }
                    } else {
                        String message = new StringBuilder().append("Not a background request: ")
                                .append(response.request().url()).toString();
                    }
                    // skipLoader is cleared after every successful response, whichever branch ran.
                    if (UrlRouter.skipLoader) {
                        UrlRouter.skipLoader = false;
                    }
                } else {
                    String logMessage = new StringBuilder()
                            .append("Force network response: ").append(response.request().url())
                            .append(" | ").append(response.message()).append(" code: ").append(response.code()).toString();
                }
                response.close();
            }
        }
    };

    /**
     * The fragment is read on the calling thread, before the post, so the content goes to the
     * fragment that was current at call time. With no fragment, a generic error toast is shown;
     * page options apply only to a KgoWebFragment and only when they are non-null.
     */
    public static void updatePageContent(final ModuleActivity activity, final String[] content, final PageHeader options){
        final BaseWebFragment pageFragment = activity.getCurrentPageFragment();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageFragment != null) {
                    PageLoader.displayContent(pageFragment, content);
                    if (pageFragment instanceof KgoWebFragment) {
                        KgoWebFragment kgoWebFragment = (KgoWebFragment)pageFragment;
                        if (options != null) {
                            kgoWebFragment.applyPageOptions(options);
                        }
                    }
                } else {
                    Log.w("e", "no fragment for network response");
                    Toast.makeText(activity, StringIds.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
