package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import app.common.internal.ClientEntry;
import app.common.internal.parcel.AbstractParcelable;
import app.fused.RequestData;
import app.util.Utils;

/**
 * Parcelable request wrapper written as numbered fields 1 to 3 so readers can skip unknown ones.
 */
public final class LocationRequestInternal extends AbstractParcelable {
    public static final List<ClientEntry> EMPTY_LIST = Collections.emptyList();

    /**
     * Default used when field 1 is absent from a parcel.
     */
    public static final RequestData DEFAULT_REQUEST = new RequestData(true, 50L, 0.0F, Long.MAX_VALUE, Integer.MAX_VALUE);

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();

    public RequestData request;

    public List<ClientEntry> locations;

    public String tag;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = Utils.beginHeader(parcel);
        // Field numbers here must match the cases in LocationRequestInternalCreator.
        Utils.writeParcelable(parcel, 1, this.request, flags, false);
        Utils.writeTypedList(parcel, 2, this.locations, false);
        Utils.writeString(parcel, 3, this.tag, false);
        Utils.finishHeader(parcel, header);
    }

    public LocationRequestInternal(RequestData request, List<ClientEntry> locations, String tag) {
        this.request = request;
        this.locations = locations;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        // A null argument fails instanceof and returns false.
        if (!(object instanceof LocationRequestInternal)) {
            return false;
        } else {
            LocationRequestInternal other = (LocationRequestInternal) object;
            return Utils.equal(this.request, other.request)
                    && Utils.equal(this.locations, other.locations)
                    && Utils.equal(this.tag, other.tag);
        }
    }

    @Override
    public final int hashCode() {
        // Only the request is hashed, which is consistent with equals; a null request throws here.
        return this.request.hashCode();
    }

}
