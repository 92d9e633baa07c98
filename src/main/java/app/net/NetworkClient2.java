package app.net;

import android.content.Context;

import app.core.AppPrefs;
import app.site.SiteManager;

import c.f.a.c0;
import c.f.a.v;

import f.a0;
import f.c_2;
import f.d0;
import f.x;
import f.z;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import welbemex.kurogo.application.KurogoApplication;

public class NetworkClient2 {

    public static x _httpClient;

    /**
     * Builds the shared HTTP client and then an image loader whose downloads go through it;
     * calling again replaces _httpClient.
     */
    public v createRetrofit() {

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

        x.b_2 httpClientBuilder = new x.b_2();

        // Initialize cache (16 MB), recreating it when missing or closed
        Context application = KurogoApplication.instance;

        // Rebuilds the cache only when it is absent or closed, so every client built here shares
        // one 16 MB disk cache (1024*1024*16 = 16,777,216 bytes).
        if ( NetworkClient.cache == null || NetworkClient.cache != null &&
                NetworkClient.cache.c.o() ) {
            File cacheDir = application.getExternalCacheDir();
            NetworkClient.cache = new c_2( cacheDir, 1024*1024*16 );
        }

        httpClientBuilder.a( NetworkClient.cache );
        // Cookies are shared with the web layer through this jar; a null jar stops the build
        // rather than producing a client that drops the session.
        WebCookieJar cookieJar = WebCookieJar.getInstance(KurogoApplication.instance);
        if ( cookieJar == null ) {
            throw new NullPointerException("cookieJar == null");
        }
        httpClientBuilder.i = cookieJar;

        // Three separate limits of 45, 15 and 30 seconds; each passes through the named validator,
        // which rejects bad values.
        httpClientBuilder.y = f.j0.c_2.a( "timeout", 45, TimeUnit.SECONDS );
        httpClientBuilder.A = f.j0.c_2.a( "timeout", 15, TimeUnit.SECONDS );
        httpClientBuilder.z    = f.j0.c_2.a( "timeout", 30, TimeUnit.SECONDS );

        httpClientBuilder.v = true;

        // Stored statically so HeaderInterceptor sends image requests through this same client,
        // cache and cookie jar.
        _httpClient = new x(httpClientBuilder);

        // Image loader whose downloads go through the shared http client with the Kurogo headers.
        c.f.a.x kurogoClock = new c.f.a.x();

        c.f.a.j headerInterceptor = new HeaderInterceptor();

        c.f.a.o kurogoCache = new c.f.a.o(context);

        v.e_2 requestTransformer = v.e_2.a;

        c0 picassoPlatform = new c0( kurogoCache );

        c.f.a.i builder = new c.f.a.i(context, kurogoClock, v.o, headerInterceptor, kurogoCache, picassoPlatform);

        return new v(
                context, builder, kurogoCache,
                requestTransformer, null, picassoPlatform, null, false, false);
    }

    public class HeaderInterceptor implements c.f.a.j {
        @Override
        public d0 a(a0 chain) throws IOException {
            // Rebuilds the request so the Kurogo headers are added before it is executed
            // synchronously on the shared client.
            a0.a_2 requestBuilder = chain.c();
            addHeaders(requestBuilder);
            a0 request = requestBuilder.a();
            f.e_2 call = _httpClient.a(request);
            z response = (z)call;
            d0 body = response.a();

            return body;
        }

    }

    /**
     * Header values set with c replace earlier ones, so the repeated base URL and device blocks
     * leave one value per header. User-Agent is always set, even when AppPrefs returns null.
     */
    public final a0.a_2 addHeaders(a0.a_2 requestBuilder) {
        if (SiteManager.baseUrl != null) {
            requestBuilder.c_4.c("X-Kurogo-BaseURL", SiteManager.baseUrl);
        }
        if (SiteManager.previousSiteId != null) {
            String deviceHeader = "X-Kurogo-Device";
            requestBuilder.c_4.c(
                    deviceHeader, SiteManager.previousSiteId);
        }



        if (SiteManager.baseUrl != null) {
            String kurogoAPIBaseURLHeader = "X-Kurogo-BaseURL";
            requestBuilder.c_4.c(
                    kurogoAPIBaseURLHeader, SiteManager.baseUrl);

            if (SiteManager.previousSiteId != null) {
                String deviceHeader = "X-Kurogo-Device";
                requestBuilder.c_4.c(
                        deviceHeader, SiteManager.previousSiteId);
            }
        }

        String userAgent = AppPrefs.getUserAgent();

        String userAgentHeader = "User-Agent";
        requestBuilder.c_4.c(
                userAgentHeader, userAgent);
        String kurogoNavigationVersionHeader = "X-Kurogo-Navigation-Version";
        requestBuilder.c_4.c(
                kurogoNavigationVersionHeader, "3");
        String acceptHeader = "Accept";
        requestBuilder.c_4.c(
                acceptHeader, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return requestBuilder;
    }
}
