/*
 * When a bind completes, copies the Service carried by a PluginBinder into the given
 * ServicePlugin's service field. Other binder types are ignored, and disconnecting leaves that
 * field as it is.
 */
package app.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PluginServiceConnection implements ServiceConnection {

    public final ServicePlugin plugin;

    public PluginServiceConnection(ServicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof PluginBinder) {
            PluginBinder binder = (PluginBinder) service;
            this.plugin.service = binder.service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Nothing to do
    }
}
