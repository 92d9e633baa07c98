/*
 * Checks that PicassoExecutorService resizes its pool for the network it is told about. threads
 * applies a NetworkInfo, asserts that core and maximum sizes match, and returns the size. network
 * builds a NetworkInfo through Robolectric's shadow.
 */
package c.f.a;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PicassoExecutorTest {

    static int threads(PicassoExecutorService executor, NetworkInfo info) {
        executor.adjustThreadCount(info);
        // Core and maximum pool sizes must always be changed together.
        assertEquals(executor.getCorePoolSize(), executor.getMaximumPoolSize());
        return executor.getCorePoolSize();
    }

    static NetworkInfo network(int type, int subtype, boolean connected) {
        // connected sets both the detailed state and the plain state, so the two never disagree.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void poolIsSizedByTheKindOfNetwork() {
        PicassoExecutorService executor = new PicassoExecutorService();
        try {
            // Wi-Fi and ethernet give 4 threads; mobile gives 3 for LTE, 2 for UMTS and 1 for
            // EDGE.
            assertEquals(4, threads(executor, network(ConnectivityManager.TYPE_WIFI, 0, true)));
            assertEquals(1, threads(executor, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)));
            assertEquals(2, threads(executor, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true)));
            assertEquals(3, threads(executor, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true)));
            assertEquals(4, threads(executor, network(ConnectivityManager.TYPE_ETHERNET, 0, true)));
            // A disconnected Wi-Fi gives 3, and connecting again returns the pool to 4, so a call
            // can lower the size as well as raise it.
            assertEquals(3, threads(executor, network(ConnectivityManager.TYPE_WIFI, 0, false)));
            assertEquals(4, threads(executor, network(ConnectivityManager.TYPE_WIFI, 0, true)));
            // A null NetworkInfo also gives 3.
            assertEquals(3, threads(executor, null));
        } finally {
            // The executor is shut down in finally so its threads do not outlive the test.
            executor.shutdown();
        }
    }
}
