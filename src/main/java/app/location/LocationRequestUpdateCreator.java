/*
 * Reads a LocationRequestUpdate from a parcel by looping over field headers up to the object's
 * end. The collected values go to the constructor, which converts the two binders into interfaces.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestUpdateCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        LocationRequestInternal request = null;
        IBinder callbackBinder = null;
        IBinder listenerBinder = null;
        // The sequence defaults to 1 when field 1 is absent; the request and both binders default
        // to null.
        int sequence = 1;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of each header give the field id written by writeToParcel. Unknown
            // ids are skipped.
            switch (0xffff & header) {
                case 1:
                    sequence = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header, LocationRequestInternal.CREATOR);
                    break;
                case 3:
                    callbackBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    listenerBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading stopped exactly at the end position taken from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        LocationRequestUpdate update = new LocationRequestUpdate(sequence, request, callbackBinder, listenerBinder);
        return update;
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestUpdate[size];
    }
}
