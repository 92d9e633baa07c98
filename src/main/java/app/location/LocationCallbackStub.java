/*
 * Receiving side of the fused location provider callback binder. Incoming transactions are
 * dispatched by code, and code 1 is unpacked into a StatusResult whose Status is handed to the
 * result holder.
 */
package app.location;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.internal.location.zzb;
import com.google.android.gms.internal.location.zzc;

public abstract class LocationCallbackStub extends zzb implements LocationCallbacks {
    // Transaction 1 delivers the status of a finished location request
    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            StatusResult result = zzc.zza(data, StatusResult.CREATOR);
            // The cast means only StatusCallbackAdapter subclasses can receive code 1; any other
            // subclass throws ClassCastException here.
            ResultHolder<Status> statusCallback = ((StatusCallbackAdapter) this).statusCallback;
            statusCallback.setResult(result.status);
            return true;
        } else {
            return false;
        }
    }

    public LocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
