/*
 * Entry points for fused location on a GoogleApiClient. The last known location is read directly
 * from the client's location connection. Requesting and removing updates are instead wrapped in
 * StatusOperation subclasses and enqueued on the client, which hands back a PendingResult that
 * later carries the Status. The enqueued operation's doExecute makes the actual location call.
 */
package app.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

public final class FusedLocationClient {

    /**
     * Any exception while reading is swallowed, so a null result means either no known location or
     * a failed read.
     */
    public final Location getLastLocation(GoogleApiClient client) {
        zzaz locationClient = LocationServices.zza(client);
        Location location;
        try {
            location = locationClient.getLastLocation();
        } catch (Exception e) {
            location = null;
        }

        return location;
    }

    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient googleApiClient, LocationListener listener) {
        RemoveLocationUpdatesOp op = new RemoveLocationUpdatesOp(googleApiClient, listener);
        return googleApiClient.enqueue(op);
    }

    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient googleApiClient, LocationRequest request,
                                                            LocationListener locationListener, Looper looper) {
        RequestLocationUpdatesOp requestLocationUpdatesOp =
                new RequestLocationUpdatesOp(googleApiClient, request, locationListener, looper);
        return googleApiClient.enqueue(requestLocationUpdatesOp);
    }

}
