/*
 * Base for location operations whose result is a bare Status. A failure status is returned as the
 * result itself, so callers see failures through the same type.
 */
package app.location;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public abstract class StatusOperation extends LocationServices.zza<Status> {
    public StatusOperation(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public Status createFailedResult(Status status) {
        return status;
    }
}
