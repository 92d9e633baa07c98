/*
 * Serves a PNG from a local HTTP server and loads it with the Picasso instance NetworkClient2
 * builds. The handler records the request headers, and the test polls until Picasso reports
 * success or error. It then asserts the image loaded and the request carried the navigation
 * version, the SiteManager base URL and the app's user agent. Static state is reset in finally, so
 * later tests start without it.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.core.AppPrefs;
import app.site.SiteManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image loader that NetworkClient2 builds fetches through the app's HTTP client, on the pool
 * sized by the network, with the app's headers.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void imageIsFetchedWithTheAppsHeaders() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_fingerprint_success.png"));
        AtomicReference<Headers> sent = new AtomicReference<>();
        // Port 0 lets the system pick a free port, read back from getAddress when building the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            sent.set(exchange.getRequestHeaders());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            // The exact body length is sent, so the client reads a fixed-length response.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // Only the X-Kurogo-BaseURL header is checked against this value; the image itself comes
        // from the local server.
        SiteManager.baseUrl = "http://localhost:8086/main";
        Picasso picasso = new NetworkClient2().createPicasso();
        try {
            // Index 1 marks that a callback came at all, index 0 that it was a success, so an
            // error stops the wait without passing.
            boolean[] loaded = new boolean[2];
            picasso.load("http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png").fetch(new Callback() {
                @Override public void onSuccess() { loaded[0] = loaded[1] = true; }
                @Override public void onError(Exception e) { loaded[1] = true; }
            });
            // At most 500 rounds of a 10 ms sleep plus 10 ms of main looper time, about 5 seconds
            // at most; Picasso delivers its callbacks on the main thread, so the looper has to be
            // run.
            for (int i = 0; i < 500 && !loaded[1]; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertTrue("image loaded", loaded[0]);
            // The test expects exactly "3" for X-Kurogo-Navigation-Version.
            assertEquals("3", sent.get().getFirst("X-Kurogo-Navigation-Version"));
            assertEquals("http://localhost:8086/main", sent.get().getFirst("X-Kurogo-BaseURL"));
            assertEquals(AppPrefs.getUserAgent(), sent.get().getFirst("User-Agent"));
        } finally {
            // Shuts Picasso and the server down, and nulls the static base URL and shared cache,
            // even when an assertion fails.
            picasso.shutdown();
            server.stop(0);
            SiteManager.baseUrl = null;
            NetworkClient.cache = null;
        }
    }
}
