/*
 * Describes a plugin implemented by an Activity class, and offers two ways for such an activity to
 * close and hand a URL back to whatever started it. Both put the URL string under the "url" extra,
 * set result code 111, fade out and finish.
 */
package app.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.connectivity.BaseActivity;
import app.core.PluginRegistry;
import app.url.KgoUrlRef;

public class ActivityPlugin extends Plugin {
    public Bundle extras = null;

    public ActivityPlugin(String name,
                          String version,
                          Class<? extends Context> componentClass) {
        super(name, version, componentClass);
    }

    public static boolean selectPlugin(BaseActivity activity, KgoUrlRef urlRef) {

        Plugin nextPlugin = PluginRegistry.resolvePlugin(urlRef);
        if (nextPlugin != null && nextPlugin instanceof ActivityPlugin) {
            ActivityPlugin nextActivityPlugin = (ActivityPlugin) nextPlugin;
            // Matching uses simple class names only. When the URL resolves to the activity already
            // showing, nothing is finished and false is returned. An unresolved URL, or a plugin
            // that is not an activity, still finishes with the result.
            if (nextActivityPlugin.componentClass.getSimpleName().equals(activity.getClass().getSimpleName())) {
                // Selected the current menu item. Nothing to do
                Log.w("a", "user selected the current item from the menu");
                return false;
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("url", urlRef.getUrlString());
        activity.setResult(111, resultIntent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();

        return true;
    }

    /**
     * Performs the same exit as selectPlugin, without the check for the current activity.
     */
    public static void finishWithResult(BaseActivity activity, KgoUrlRef urlRef) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("url", urlRef.getUrlString());
        activity.setResult(111, resultIntent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }
}
