package app.customtabs;

import android.content.Intent;
import android.text.TextUtils;

import b.a.k.m;

public class CustomTabsManager implements CustomTabsHost {

    public b.c.b.a_2 session;
    public b.c.b.b_2 connection;

    public interface Listener {
    }

    public void bindToService(m activity) {
        // An existing session means binding is skipped.
        if (session != null) {
            return;
        }

        String packageName = CustomTabsPackageFinder.findPackageName(activity);
        // Check if any packages support Custom Tabs.
        if (packageName == null) {
            return;
        }

        connection = new WeakServiceConnection(this);
        b.c.b.b_2 serviceConnection = connection;
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        // The connection holds this manager only weakly.
        activity.bindService(intent, serviceConnection, 33);
    }

}
