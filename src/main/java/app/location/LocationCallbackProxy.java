/*
 * Cross-process side of the location callback: a BinderProxy fixed to the fused location provider
 * callback descriptor.
 */
package app.location;

import android.os.IBinder;

public final class LocationCallbackProxy extends BinderProxy implements LocationCallbacks {
    public LocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

}
