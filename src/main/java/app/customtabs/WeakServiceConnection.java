package app.customtabs;

import android.content.ComponentName;

import java.lang.ref.WeakReference;

/**
 * Holding the host weakly lets the manager be collected while still bound.
 */
public class WeakServiceConnection extends b.c.b.b_2 {

    public WeakReference<CustomTabsHost> listenerRef;

    public WeakServiceConnection(CustomTabsHost listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        CustomTabsHost listener = listenerRef.get();
        if (listener != null) {
            ((CustomTabsManager) listener).session = null;
        }
    }
}
