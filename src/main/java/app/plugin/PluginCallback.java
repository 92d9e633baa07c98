/*
 * Callback that receives the current activity and a URL to handle.
 */
package app.plugin;

import android.app.Activity;

public interface PluginCallback {

    void handle(Activity currentActivity,
                String url);
}
