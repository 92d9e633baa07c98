package app.location;

import android.os.RemoteException;

import app.common.api.ApiClient;
import app.common.api.ApiDefinition;
import app.common.api.internal.ListenerHolder;
import app.fused.UpdateListener;
import app.util.Utils;

/**
 * Removes a listener registered through RequestLocationUpdatesOp.
 */
public final class RemoveLocationUpdatesOp extends StatusOperation {
    public final UpdateListener listener;

    @Override
    public final void doExecute(ApiDefinition.Client client) throws RemoteException {
        LocationClientImpl locationClient = (LocationClientImpl) client;
        UpdateListener listener = this.listener;
        String simpleName = UpdateListener.class.getSimpleName();
        Utils.checkNotNull(listener, "Listener must not be null");
        Utils.checkNotNull(simpleName, "Listener type must not be null");
        Utils.checkNotEmpty(simpleName, "Listener type must not be empty");
        // Built from the same listener and type name as at registration, so it finds that entry.
        ListenerHolder.Key key = new ListenerHolder.Key<>(listener, simpleName);
        StatusCallbackAdapter callbackAdapter = new StatusCallbackAdapter(this);
        locationClient.updates.remove(key, callbackAdapter);
    }

    public RemoveLocationUpdatesOp(ApiClient googleApiClient, UpdateListener listener) {
        super(googleApiClient);
        this.listener = listener;
    }
}
