package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import app.common.api.StatusHolder;
import app.common.internal.parcel.AbstractParcelable;
import app.util.Utils;

public final class StatusResult extends AbstractParcelable implements StatusHolder {
    /**
     * Assigned in the static block after a throwaway instance is built.
     */
    public static final Parcelable.Creator<StatusResult> CREATOR;

    public final Status status;

    static {
        new StatusResult(Status.f);
        CREATOR = new StatusResultCreator();
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = Utils.beginHeader(parcel);
        // Field 1 must match the case in StatusResultCreator.
        Utils.writeParcelable(parcel, 1, this.status, flags, false);
        Utils.finishHeader(parcel, header);
    }

    public StatusResult(Status status) {
        this.status = status;
    }
}
