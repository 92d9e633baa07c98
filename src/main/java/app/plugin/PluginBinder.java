/*
 * Binder that carries a Service reference, which PluginServiceConnection passes on to its
 * ServicePlugin; the no-argument constructor always throws.
 */
package app.plugin;

import android.app.Service;
import android.os.Binder;

public class PluginBinder extends Binder {

    public Service service;

    // Enforce instantiation with a service
    public PluginBinder() {
        throw new RuntimeException(PluginBinder.class.getSimpleName() + " must be instantiated with a service");
    }

    public PluginBinder(Service service) {
        this.service = service;
    }
}
