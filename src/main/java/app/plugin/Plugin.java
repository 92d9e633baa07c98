/*
 * Base description of a plugin: a name, a version and the Android component class that implements
 * it. The two factories build one from manifest component info. Each reads the plugin name and
 * version from the component's meta-data and loads the class by its name. Both return null when
 * there is no meta-data, no plugin name, or the class cannot be found.
 */
package app.plugin;

import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

public abstract class Plugin {

    public final String name;
    public final String version;
    public final Class<? extends Context> componentClass;

    public Plugin(String name, String version,
                  Class<? extends Context> componentClass) {

        this.name = name;
        this.version = version;
        this.componentClass = componentClass;
    }

    public static ActivityPlugin fromActivityInfo(ActivityInfo info) {
        if (info.metaData != null) {
            String name = info.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                // toString lets the version be stored in the meta-data as a number as well as
                // text.
                String version = info.metaData.get("com.welbemex.PluginVersion").toString();
                try {
                    Class componentClass = Class.forName(info.name);
                    return new ActivityPlugin(name, version, componentClass);

                } catch (ClassNotFoundException e) {
                    Log.w("e.a.v.b", "Could not initialize plugin for component: " + info.name);
                }
            }
        }
        return null;
    }

    public static Plugin fromServiceInfo(ServiceInfo info) {
        if (info.metaData != null) {
            String name = info.metaData.getString("com.welbemex.PluginName");
            if (name != null) {
                String version = info.metaData.getString("com.welbemex.PluginVersion");
                try {
                    Class componentClass = Class.forName(info.name);
                    // asSubclass narrows the type for ServicePlugin; a class that is not a Service
                    // throws ClassCastException, which this method does not catch.
                    Class<? extends Service> serviceClass = componentClass.asSubclass(Service.class);
                    return new ServicePlugin(name, version, serviceClass);

                } catch (ClassNotFoundException e) {
                    Log.w("e.a.v.b", "Could not initialize plugin for component: " + info.name);
                }
            }
        }
        return null;
    }
}
