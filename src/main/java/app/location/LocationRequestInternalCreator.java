package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import app.common.internal.ClientEntry;
import app.fused.RequestData;
import app.util.Utils;

/**
 * Reads fields in any order; missing ones keep their defaults and unknown ones are skipped.
 */
public final class LocationRequestInternalCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = Utils.validateHeader(parcel);
        RequestData request = LocationRequestInternal.DEFAULT_REQUEST;
        List locations = LocationRequestInternal.EMPTY_LIST;
        String tag = null;

        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field number.
            switch (0xffff & header) {
                case 1:
                    request = (RequestData) Utils.readParcelable(parcel, header, RequestData.CREATOR);
                    break;
                case 2:
                    locations = (List) Utils.readTypedList(parcel, header, ClientEntry.CREATOR);
                    break;
                case 3:
                    tag = Utils.readString(parcel, header);
                    break;
                default:
                    // Skipping keeps the reader aligned when a newer writer adds fields.
                    Utils.skipField(parcel, header);
            }
        }

        // Confirms the read stopped exactly at the declared end of this object.
        Utils.ensureAtEnd(parcel, end);
        LocationRequestInternal internal = new LocationRequestInternal(request, locations, tag);
        return internal;
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationRequestInternal[size];
    }
}
