/*
 * Plugin whose component is a Service; service is filled in by PluginServiceConnection once a
 * PluginBinder arrives.
 */
package app.plugin;

import android.app.Service;
import android.content.ServiceConnection;

public class ServicePlugin extends Plugin {
    public ServiceConnection connection;
    public Service service;

    public ServicePlugin(String name,
                         String version,
                         Class<? extends Service> componentClass) {
        super(name, version, componentClass);
    }

}
