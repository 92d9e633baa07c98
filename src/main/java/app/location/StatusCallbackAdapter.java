package app.location;

import com.google.android.gms.common.api.Status;

import app.common.api.internal.ResultHolder;

/**
 * Receives a status over binder and hands it to the waiting call.
 */
public final class StatusCallbackAdapter extends LocationCallbackStub {
    public final ResultHolder<Status> statusCallback;

    public StatusCallbackAdapter(ResultHolder<Status> statusCallback) {
        this.statusCallback = statusCallback;
    }

}
