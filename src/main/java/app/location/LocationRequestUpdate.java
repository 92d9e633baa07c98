package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.internal.parcel.AbstractParcelable;
import app.fused.RemoteCallback;
import app.fused.RemoteCallbackStub;
import app.util.Utils;

/**
 * Parcelable update message carrying a request and two optional binder callbacks.
 */
public final class LocationRequestUpdate extends AbstractParcelable {
    public static final Parcelable.Creator<LocationRequestUpdate> CREATOR = new LocationRequestUpdateCreator();

    public LocationRequestInternal request;

    public int sequence;

    public LocationCallbacks listener;

    public RemoteCallback callback;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = Utils.beginHeader(parcel);
        // Field numbers 1 to 4 must match the cases in LocationRequestUpdateCreator.
        Utils.writeInt(parcel, 1, this.sequence);
        Utils.writeParcelable(parcel, 2, this.request, flags, false);
        IInterface callback = this.callback;
        // A null callback is written as a null binder and read back as null.
        Utils.writeBinder(parcel, 3, callback == null ? null : callback.asBinder(), false);
        IInterface listener = this.listener;
        Utils.writeBinder(parcel, 4, listener != null ? listener.asBinder() : null, false);
        Utils.finishHeader(parcel, header);
    }

    public LocationRequestUpdate(int sequence, LocationRequestInternal request, IBinder binder, IBinder listen) {
        this.sequence = sequence;
        this.request = request;
        LocationCallbacks callbacks = null;
        this.callback = binder == null ? null : RemoteCallbackStub.asInterface(binder);
        if (listen != null) {
            // Use the local implementation when the binder lives in this process
            IInterface local = listen.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // Any other binder is wrapped in a proxy that forwards calls across processes.
            callbacks = local instanceof LocationCallbacks ? (LocationCallbacks) local : new LocationCallbackProxy(listen);
        }

        this.listener = callbacks;
    }
}
