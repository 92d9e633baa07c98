/*
 * Status operation that stops location updates for one listener. When it runs, it builds a
 * listener key from the listener and the LocationListener type name. It passes that key to the
 * location client together with a StatusCallbackAdapter, which completes this operation with the
 * status the client reports.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationListener;

public final class RemoveLocationUpdatesOp extends StatusOperation {
    public final LocationListener listener;

    @Override
    public final void doExecute(zzaz client) throws RemoteException {
        LocationListener listener = this.listener;
        String simpleName = LocationListener.class.getSimpleName();
        // A null listener fails here, when the operation executes, not when it is constructed.
        Preconditions.checkNotNull(listener, "Listener must not be null");
        Preconditions.checkNotNull(simpleName, "Listener type must not be null");
        Preconditions.checkNotEmpty(simpleName, "Listener type must not be empty");
        ListenerHolder.ListenerKey<LocationListener> key = ListenerHolders.createListenerKey(listener, simpleName);
        StatusCallbackAdapter callbackAdapter = new StatusCallbackAdapter(this);
        client.zza(key, callbackAdapter);
    }

    public RemoveLocationUpdatesOp(GoogleApiClient googleApiClient, LocationListener listener) {
        super(googleApiClient);
        this.listener = listener;
    }
}
