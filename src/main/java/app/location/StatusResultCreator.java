/*
 * Reads a StatusResult from a parcel. It loops over field headers until the object's end, reading
 * field 1 as a Status and skipping any other field id.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Stays null if field 1 never appears; the result is still built with it.
        Status status = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            switch (0xffff & header) {
                case 1:
                    status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading stopped exactly at the end position from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        StatusResult statusResult = new StatusResult(status);
        return statusResult;
    }

    @Override
    public final Object[] newArray(int size) {
        return new StatusResult[size];
    }
}
