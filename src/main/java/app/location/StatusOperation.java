package app.location;

import com.google.android.gms.common.api.Status;

import app.common.api.ApiClient;
import app.fused.FusedApi;

/**
 * Location call whose result is a Status.
 */
public abstract class StatusOperation extends FusedApi.ApiCall<Status> {
    public StatusOperation(ApiClient googleApiClient) {
        super(googleApiClient);
    }
}
