package app.plugin;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's own service plugin: PluginRegistry binds it at start (manifest meta-data
 * com.welbemex.PluginName "pageurl"), and each activity start hands it the URL of the page in
 * front, which it keeps.
 */
public class PageUrlService extends Service implements PluginCallback {

    public String url;

    @Override
    public IBinder onBind(Intent intent) {
        return new PluginBinder(this);
    }

    @Override
    public void handle(Activity currentActivity, String url) {
        this.url = url;
    }
}
