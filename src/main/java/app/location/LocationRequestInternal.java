/*
 * A parcelable location request that bundles an inner request, a list of client identities and a
 * tag. They are written as fields 1 to 3 and read back by LocationRequestInternalCreator. The
 * creator falls back to DEFAULT_REQUEST and EMPTY_LIST for absent fields, so those shared objects
 * can end up inside instances. Equality compares all three fields, while the hash uses the request
 * alone.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.location.zzj;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LocationRequestInternal extends AbstractSafeParcelable {
    /**
     * Shared and immutable, so code that adds to clients on a decoded instance throws
     * UnsupportedOperationException.
     */
    public static final List<ClientIdentity> EMPTY_LIST = Collections.emptyList();

    public static final zzj DEFAULT_REQUEST = new zzj();

    public static final Parcelable.Creator<LocationRequestInternal> CREATOR = new LocationRequestInternalCreator();

    public zzj request;

    public List<ClientIdentity> clients;

    public String tag;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 1, this.request, flags, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.clients, false);
        SafeParcelWriter.writeString(parcel, 3, this.tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    public LocationRequestInternal(zzj request, List<ClientIdentity> clients, String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof LocationRequestInternal)) {
            return false;
        } else {
            LocationRequestInternal other = (LocationRequestInternal) object;
            return Objects.equal(this.request, other.request)
                    && Objects.equal(this.clients, other.clients)
                    && Objects.equal(this.tag, other.tag);
        }
    }

    @Override
    public final int hashCode() {
        // Objects equal under equals have equal requests, so hashing the request alone agrees with
        // equals. A null request throws NullPointerException here.
        return this.request.hashCode();
    }

}
