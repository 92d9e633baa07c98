/*
 * Wraps an IBinder for one interface descriptor so calls can be sent over it. obtainParcel gives a
 * new parcel already stamped with the descriptor, and transactAndRead sends it and rethrows any
 * exception the remote side wrote into the reply.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    public final String descriptor;

    public final IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    public final void transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled even when the call fails, so the caller must not use data
            // afterwards.
            data.recycle();
            reply.recycle();
        }
    }

    public BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }
}
