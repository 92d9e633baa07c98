package app.location;

import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.location.LocationRequest;

import app.common.api.ApiClient;
import app.common.api.ApiDefinition;
import app.common.api.internal.ListenerHolder;
import app.fused.UpdateListener;
import app.util.Utils;

/**
 * Registers a listener for location updates delivered on a looper.
 */
public final class RequestLocationUpdatesOp extends StatusOperation {
    public final LocationRequest request;

    public final UpdateListener listener;

    public final Looper looper;

    @Override
    public final void doExecute(ApiDefinition.Client client) throws RemoteException {
        LocationClientImpl locationClient = (LocationClientImpl) client;
        // The adapter completes this op when the service reports a status.
        StatusCallbackAdapter callbackAdapter = new StatusCallbackAdapter(this);
        LocationRequest request = this.request;
        UpdateListener listener = this.listener;
        Looper looper = this.looper;
        // Fall back to the calling thread's looper
        if (looper == null) {
            // Fails fast on threads without a looper, since listener callbacks need one to post
            // to.
            Utils.checkState(Looper.myLooper() != null,
                    "Can't create handler inside thread that has not called Looper.prepare()");
            looper = Looper.myLooper();
        }
        // The class name is the listener type used to key registrations; removal must use the same
        // name.
        String simpleName = UpdateListener.class.getSimpleName();
        Utils.checkNotNull(listener, "Listener must not be null");
        Utils.checkNotNull(looper, "Looper must not be null");
        Utils.checkNotNull(simpleName, "Listener type must not be null");
        locationClient.requestUpdates(request, new ListenerHolder<UpdateListener>(looper, listener, simpleName), callbackAdapter);
    }

    public RequestLocationUpdatesOp(ApiClient googleApiClient, LocationRequest request, UpdateListener listener, Looper looper) {
        super(googleApiClient);
        this.request = request;
        this.listener = listener;
        this.looper = looper;
    }
}
