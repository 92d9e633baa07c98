package app.navigation;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.dialogs.IntentHelper;
import app.site.SiteManager;
import app.site.SiteTheme;

/**
 * The "external_embedded" browser: constructing one opens the URL in a Custom Tab over the app,
 * with the site's navbar colour. When no app can show the URL, IntentHelper.openUrl tells the user.
 */
public final class EmbeddedBrowser {

    public EmbeddedBrowser(Activity activity, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        SiteTheme siteTheme = SiteManager.getSiteTheme();
        // Without a site theme the tab keeps the browser's default toolbar colour.
        if (siteTheme != null) {
            builder.setToolbarColor(siteTheme.navbarBackgroundColor);
        }
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setData(Uri.parse(url));
        // Launching with no app to resolve the intent would throw ActivityNotFoundException, so
        // that case goes to IntentHelper instead.
        if (customTabsIntent.intent.resolveActivity(activity.getPackageManager()) != null) {
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        } else {
            IntentHelper.openUrl(activity, url);
        }
    }
}
