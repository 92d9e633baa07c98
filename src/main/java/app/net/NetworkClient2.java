package app.net;

import android.content.Context;

import app.core.AppPrefs;
import app.site.SiteManager;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import welbemex.kurogo.application.KurogoApplication;

public class NetworkClient2 {

    public static OkHttpClient _httpClient;

    /**
     * Builds the shared HTTP client and then an image loader whose downloads go through it;
     * calling again replaces _httpClient.
     */
    public Picasso createPicasso() {

        //HTTP CLIENT

        // get app context
        Context context = KurogoApplication.instance;
        // Fails fast before any builder work: the cache directory and the image loader both need a
        // context.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        } else {
            context = context.getApplicationContext();
        }

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

        // Initialize cache (16 MB), recreating it when missing or closed
        Context application = KurogoApplication.instance;

        // Rebuilds the cache only when it is absent or closed, so every client built here shares
        // one 16 MB disk cache (1024*1024*16 = 16,777,216 bytes).
        if ( NetworkClient.cache == null || NetworkClient.cache != null &&
                NetworkClient.cache.isClosed() ) {
            File cacheDir = application.getExternalCacheDir();
            NetworkClient.cache = new Cache( cacheDir, 1024*1024*16 );
        }

        httpClientBuilder.cache( NetworkClient.cache );
        // Cookies are shared with the web layer through this jar; a null jar stops the build
        // rather than producing a client that drops the session.
        WebCookieJar cookieJar = WebCookieJar.getInstance(KurogoApplication.instance);
        if ( cookieJar == null ) {
            throw new NullPointerException("cookieJar == null");
        }
        httpClientBuilder.cookieJar( cookieJar );

        // Three separate limits of 45, 15 and 30 seconds; each passes through the named validator,
        // which rejects bad values.
        httpClientBuilder.connectTimeout( 45, TimeUnit.SECONDS );
        httpClientBuilder.writeTimeout( 15, TimeUnit.SECONDS );
        httpClientBuilder.readTimeout( 30, TimeUnit.SECONDS );

        httpClientBuilder.followRedirects( true );

        // Stored statically so HeaderDownloader sends image requests through this same client,
        // cache and cookie jar.
        _httpClient = httpClientBuilder.build();

        // Image loader whose downloads go through the shared http client with the Kurogo headers.
        c.f.a.PicassoExecutorService executor = new c.f.a.PicassoExecutorService();

        Downloader headerDownloader = new HeaderDownloader();

        LruCache kurogoCache = new LruCache(context);

        Picasso.RequestTransformer requestTransformer = Picasso.RequestTransformer.IDENTITY;

        // The builder makes the stats and the dispatcher (on Picasso's main-thread handler) from
        // these parts; the library keeps their constructors to itself.
        Picasso.Builder builder = new Picasso.Builder(context).executor(executor)
                .downloader(headerDownloader).memoryCache(kurogoCache);

        return builder.requestTransformer(requestTransformer).build();
    }

    public class HeaderDownloader implements Downloader {
        @Override
        public Response load(Request original) throws IOException {
            // Rebuilds the request so the Kurogo headers are added before it is executed
            // synchronously on the shared client.
            Request.Builder requestBuilder = original.newBuilder();
            addHeaders(requestBuilder);
            Request request = requestBuilder.build();
            Call call = _httpClient.newCall(request);

            return call.execute();
        }

        // The shared client outlives the image loader, so there is nothing to release here.
        @Override
        public void shutdown() {
        }

    }

    /**
     * Header values set with header() replace earlier ones, so the repeated base URL and device blocks
     * leave one value per header. User-Agent is always set, even when AppPrefs returns null.
     */
    public final Request.Builder addHeaders(Request.Builder requestBuilder) {
        if (SiteManager.baseUrl != null) {
            requestBuilder.header("X-Kurogo-BaseURL", SiteManager.baseUrl);
        }
        if (SiteManager.device != null) {
            String deviceHeader = "X-Kurogo-Device";
            requestBuilder.header(
                    deviceHeader, SiteManager.device);
        }



        if (SiteManager.baseUrl != null) {
            String kurogoAPIBaseURLHeader = "X-Kurogo-BaseURL";
            requestBuilder.header(
                    kurogoAPIBaseURLHeader, SiteManager.baseUrl);

            if (SiteManager.device != null) {
                String deviceHeader = "X-Kurogo-Device";
                requestBuilder.header(
                        deviceHeader, SiteManager.device);
            }
        }

        String userAgent = AppPrefs.getUserAgent();

        String userAgentHeader = "User-Agent";
        requestBuilder.header(
                userAgentHeader, userAgent);
        String kurogoNavigationVersionHeader = "X-Kurogo-Navigation-Version";
        requestBuilder.header(
                kurogoNavigationVersionHeader, "3");
        String acceptHeader = "Accept";
        requestBuilder.header(
                acceptHeader, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return requestBuilder;
    }
}
