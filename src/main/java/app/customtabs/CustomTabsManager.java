package app.customtabs;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

public class CustomTabsManager implements CustomTabsHost {

    public CustomTabsClient client;
    public CustomTabsServiceConnection connection;

    public interface Listener {
    }

    public void bindToService(AppCompatActivity activity) {
        // An existing client means binding is skipped.
        if (client != null) {
            return;
        }

        String packageName = CustomTabsHelper.getPackageName(activity);
        // Check if any packages support Custom Tabs.
        if (packageName == null) {
            return;
        }

        connection = new WeakServiceConnection(this);
        // The connection holds this manager only weakly. The library builds the service intent
        // for the package and binds with BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY (33).
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

}
