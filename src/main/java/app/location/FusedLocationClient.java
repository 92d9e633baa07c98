package app.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import app.common.api.ApiClient;
import app.common.api.PendingCall;
import app.fused.FusedApi;
import app.fused.UpdateListener;

/**
 * Entry points for location queries and update registration through an ApiClient.
 */
public final class FusedLocationClient {

    public final Location getLastLocation(ApiClient client) {
        LocationClientImpl locationClient = FusedApi.getClient(client);
        Location location;
        // Any failure, including one from the client, yields null instead of propagating.
        try {
            location = locationClient.getLastLocation();
        } catch (Exception e) {
            location = null;
        }

        return location;
    }

    public final PendingCall<Status> removeLocationUpdates(ApiClient googleApiClient, UpdateListener listener) {
        RemoveLocationUpdatesOp op = new RemoveLocationUpdatesOp(googleApiClient, listener);
        // The op runs when the client executes its queue; the returned call completes when the
        // status arrives.
        PendingCall<Status> futureResult = googleApiClient.enqueue(op);

        return futureResult;
    }

    public final PendingCall<Status> requestLocationUpdates(ApiClient googleApiClient, LocationRequest request,
                                                            UpdateListener locationListener, Looper looper) {
        RequestLocationUpdatesOp requestLocationUpdatesOp =
                new RequestLocationUpdatesOp(googleApiClient, request, locationListener, looper);
        // Validation of listener and looper happens later in doExecute, not here.
        PendingCall<Status> futureResult = googleApiClient.enqueue(requestLocationUpdatesOp);

        return futureResult;
    }

}
