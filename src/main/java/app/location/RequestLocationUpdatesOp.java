/*
 * Status operation that registers a LocationListener for updates. When it runs, it wraps the
 * listener in a holder bound to a looper. It passes that holder, the request and a
 * StatusCallbackAdapter to the location client, and the client's reported status becomes this
 * operation's result.
 */
package app.location;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationListener;

public final class RequestLocationUpdatesOp extends StatusOperation {
    public final LocationRequest request;

    public final LocationListener listener;

    public final Looper looper;

    @Override
    public final void doExecute(zzaz client) throws RemoteException {
        // The adapter uses this operation as its result holder, so a status delivered to it
        // completes the PendingResult returned to the caller.
        StatusCallbackAdapter callbackAdapter = new StatusCallbackAdapter(this);
        LocationRequest request = this.request;
        LocationListener listener = this.listener;
        Looper looper = this.looper;
        // Fall back to the calling thread's looper
        if (looper == null) {
            // With no looper given, the thread running doExecute must have a prepared looper, or
            // checkState throws.
            Preconditions.checkState(Looper.myLooper() != null,
                    "Can't create handler inside thread that has not called Looper.prepare()");
            looper = Looper.myLooper();
        }
        String simpleName = LocationListener.class.getSimpleName();
        // The listener is checked only here, at execution time, not in the constructor.
        Preconditions.checkNotNull(listener, "Listener must not be null");
        Preconditions.checkNotNull(looper, "Looper must not be null");
        Preconditions.checkNotNull(simpleName, "Listener type must not be null");
        client.zza(request, ListenerHolders.createListenerHolder(listener, looper, simpleName), callbackAdapter);
    }

    public RequestLocationUpdatesOp(GoogleApiClient googleApiClient, LocationRequest request, LocationListener listener, Looper looper) {
        super(googleApiClient);
        this.request = request;
        this.listener = listener;
        this.looper = looper;
    }
}
