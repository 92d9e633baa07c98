/*
 * Passes Custom Tabs connect and disconnect callbacks on to a host's client field. The host is
 * held only weakly, and once it has been collected both callbacks do nothing.
 */
package app.customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class WeakServiceConnection extends CustomTabsServiceConnection {

    public WeakReference<CustomTabsHost> listenerRef;

    public WeakServiceConnection(CustomTabsHost listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
        CustomTabsHost listener = listenerRef.get();
        // The cast requires the host to be a CustomTabsManager.
        if (listener != null) {
            ((CustomTabsManager) listener).client = client;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        CustomTabsHost listener = listenerRef.get();
        if (listener != null) {
            ((CustomTabsManager) listener).client = null;
        }
    }
}
