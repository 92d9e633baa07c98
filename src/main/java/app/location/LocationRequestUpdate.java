/*
 * Parcelable message for a location update request. It holds a sequence number, a
 * LocationRequestInternal and two optional binders, one for a zzr callback and one for the
 * location callback. The constructor turns the raw binders into interfaces. writeToParcel turns
 * them back into binders as fields 3 and 4, writing null for an absent one.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.location.zzr;
import com.google.android.gms.location.zzs;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationRequestUpdate extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationRequestUpdate> CREATOR = new LocationRequestUpdateCreator();

    public LocationRequestInternal request;

    public int sequence;

    public LocationCallbacks listener;

    public zzr callback;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids, not write order, tie these values to LocationRequestUpdateCreator, so the
        // sequence goes first as field 1 even though it is not the first field declared.
        SafeParcelWriter.writeInt(parcel, 1, this.sequence);
        SafeParcelWriter.writeParcelable(parcel, 2, this.request, flags, false);
        IInterface callback = this.callback;
        SafeParcelWriter.writeIBinder(parcel, 3, callback == null ? null : callback.asBinder(), false);
        IInterface listener = this.listener;
        SafeParcelWriter.writeIBinder(parcel, 4, listener != null ? listener.asBinder() : null, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    public LocationRequestUpdate(int sequence, LocationRequestInternal request, IBinder callbackBinder, IBinder listenerBinder) {
        this.sequence = sequence;
        this.request = request;
        // Stays null when no listener binder was passed in.
        LocationCallbacks callbacks = null;
        this.callback = callbackBinder == null ? null : zzs.zza(callbackBinder);
        if (listenerBinder != null) {
            // Use the local implementation when the binder lives in this process
            IInterface local = listenerBinder.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            // A local object that does not implement LocationCallbacks also falls back to a
            // LocationCallbackProxy over the same binder.
            callbacks = local instanceof LocationCallbacks ? (LocationCallbacks) local : new LocationCallbackProxy(listenerBinder);
        }

        this.listener = callbacks;
    }
}
