/*
 * Rebuilds a LocationRequestInternal from a parcel. It reads one field header at a time until the
 * object's end and dispatches on each header's field id.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.zzj;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the end position of this object's data, which bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for absent fields: the shared default request, the shared empty list and a null
        // tag.
        zzj request = LocationRequestInternal.DEFAULT_REQUEST;
        List clients = LocationRequestInternal.EMPTY_LIST;
        String tag = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header are the field id. Ids 1 to 3 mirror writeToParcel, and
            // any other id is skipped, so extra fields do not stop the read.
            switch (0xffff & header) {
                case 1:
                    request = SafeParcelReader.createParcelable(parcel, header, zzj.CREATOR);
                    break;
                case 2:
                    clients = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
                    break;
                case 3:
                    tag = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        LocationRequestInternal internal = new LocationRequestInternal(request, clients, tag);
        return internal;
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
