package app.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import welbemex.kurogo.application.KurogoApplication;

/**
 * The app's one HTTP client: page requests go through PageInterceptor (which follows redirects
 * itself, so the client does not), HTTP auth through CredentialAuthenticator, cookies through
 * WebCookieJar, and responses into a 16 MB disk cache under the context's cache dir. Every request
 * built here carries the headers NetworkClient2.addHeaders sets.
 */
public class NetworkClient {

    private static final String TAG = "NetworkClient";

    public static volatile Cache cache;
    public static volatile OkHttpClient client;

    private static final NetworkClient2 headers = new NetworkClient2();

    /** Builds the client and cache once; later calls keep them until clear() drops the client. */
    public static synchronized void initialize(Context ctx) {
        // Repeat calls return at once, so timeouts and interceptors stay fixed for the client's
        // life.
        if (client != null) {
            return;
        }
        // Holding the application context keeps the client from pinning an activity.
        Context context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // A cache that clear() only emptied is reused. 1024 * 1024 * 16 = 16,777,216 bytes.
        if (cache == null || cache.isClosed()) {
            cache = new Cache(new File(context.getCacheDir(), "http"), 1024 * 1024 * 16);
        }
        // Redirects stay off because PageInterceptor handles them. It allows 45 s to connect, 30 s
        // per read and 15 s per write.
        client = new OkHttpClient.Builder()
                .cache(cache)
                .cookieJar(WebCookieJar.getInstance(context))
                .addInterceptor(new PageInterceptor())
                .authenticator(new CredentialAuthenticator())
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(false)
                .build();
    }

    /** Drops the client so the next call builds a new one, and empties the cache. */
    public static synchronized void clear() {
        if (cache != null) {
            try {
                cache.evictAll();
            } catch (IOException e) {
                Log.w(TAG, "could not evict the cache", e);
            }
        }
        // The cache is emptied but left open, so the next initialize reuses it.
        client = null;
    }

    public static synchronized OkHttpClient createClient() {
        // The first use builds the client from the application instance.
        if (client == null) {
            initialize(KurogoApplication.instance);
        }
        return client;
    }

    public static OkHttpClient getClient() {
        return createClient();
    }

    public static OkHttpClient getHttpClient() {
        return createClient();
    }

    /** A GET builder for the url with the app's headers, or null when the url is not http(s). */
    public static Request.Builder createRequestBuilder(String url) {
        // HttpUrl.parse accepts only http and https, so any other scheme yields null.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.w(TAG, "not a valid URL: " + url);
            return null;
        }
        return headers.addHeaders(new Request.Builder().url(httpUrl));
    }

    /** A request for the url with one more header, or null when the url is not valid. */
    public static Request withHeader(String url, String name, String value) {
        Request.Builder builder = createRequestBuilder(url);
        return builder == null ? null : builder.header(name, value).build();
    }

    // Synchronous calls: each returns the response, or null when the url is bad or the call fails.

    public static Response execute(Context ctx, String url) {
        return fetch(ctx, url);
    }

    public static Response fetchResponse(Context ctx, String url) {
        return fetch(ctx, url);
    }

    public static Response fetch(Context ctx, String url) {
        Request.Builder builder = createRequestBuilder(url);
        return builder == null ? null : fetch(ctx, builder.build());
    }

    public static Response fetch(Context ctx, Request request) {
        if (request == null) {
            return null;
        }
        // With a null context and no client, getClient still builds one from the application
        // instance.
        if (client == null && ctx != null) {
            initialize(ctx);
        }
        try {
            // Only IOException maps to null. A non-2xx response is still returned, and the caller
            // must close it.
            return getClient().newCall(request).execute();
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + request.url(), e);
            return null;
        }
    }

    /** Like fetch, but never answered from the cache. */
    public static Response forceFetch(Context ctx, String url) {
        Request.Builder builder = createRequestBuilder(url);
        return builder == null ? null : forceFetch(ctx, builder.build());
    }

    public static Response forceFetch(Context ctx, Request request) {
        if (request == null) {
            return null;
        }
        // A copy of the request with FORCE_NETWORK, so a cached answer is never used. The headers
        // already set are kept.
        return fetch(ctx, request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());
    }

    /** A GET of the url that also sends the given headers (for example a WebView's). */
    public static Response makeRequest(Context ctx, String url, Map<String, String> requestHeaders) {
        Request.Builder builder = createRequestBuilder(url);
        if (builder == null) {
            return null;
        }
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                // Null keys or values are skipped. A header of the same name replaces the one
                // addHeaders set.
                if (header.getKey() != null && header.getValue() != null) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }
        return fetch(ctx, builder.build());
    }

    // Asynchronous calls: the callback gets the response or the failure; a bad url sends nothing.

    public static void enqueue(String url, Callback callback) {
        Request.Builder builder = createRequestBuilder(url);
        if (builder != null) {
            // A bad URL gets no callback at all, neither response nor failure.
            getClient().newCall(builder.build()).enqueue(callback);
        }
    }

    public static void fetch(String url, Callback callback) {
        enqueue(url, callback);
    }

    // What the cache holds.

    /** Whether a response for the url is in the disk cache. */
    public static boolean isCached(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        // The field is read once so a concurrent initialize cannot swap the cache mid-check.
        Cache current = cache;
        if (httpUrl == null || current == null || current.isClosed()) {
            return false;
        }
        String key = httpUrl.toString();
        try {
            // Every entry is walked, so the cost grows with the cache size.
            for (Iterator<String> urls = current.urls(); urls.hasNext(); ) {
                if (key.equals(urls.next())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "could not read the cache", e);
        }
        return false;
    }

    /** A cached page can be shown without a network. */
    public static boolean isAvailableOffline(String url) {
        return isCached(url);
    }

    /** A cached page is shown at once, so only a page that must come from the network needs a loader. */
    public static boolean shouldShowLoader(String url) {
        return !isCached(url);
    }
}
