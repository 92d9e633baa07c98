package app.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the browser package that serves Custom Tabs.
 */
public class CustomTabsHelper {

    /**
     * Returns the package of a browser that handles web links and binds the Custom Tabs
     * service, the default browser first, or null when none does.
     */
    public static String getPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        // An http URL with no host is enough to find the apps that handle web links.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        // The library checks each package for the Custom Tabs service and prefers the default
        // browser when it is in the list.
        return CustomTabsClient.getPackageName(context, packages);
    }
}
