package app.location;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.internal.location.zzad;
import com.google.android.gms.internal.location.zzaj;

/**
 * Receives a status over binder and hands it to the waiting call.
 */
public final class StatusCallbackAdapter extends LocationCallbackStub implements zzaj {
    public final ResultHolder<Status> statusCallback;

    public StatusCallbackAdapter(ResultHolder<Status> statusCallback) {
        this.statusCallback = statusCallback;
    }

    // The library's client hands the status over through its own callback type, not by binder.
    @Override
    public final void zza(zzad result) {
        statusCallback.setResult(result.getStatus());
    }

}
