/*
 * Round-trips the location request, update and status types through a Parcel and compares the
 * results. roundTrip writes a value, rewinds, reads it back through the type's CREATOR and always
 * recycles the parcel. The test checks field equality for the request and status, that a null
 * callback comes back null, and that a listener's binder comes back as the same object.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.zzj;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Without rewinding to 0 the reader starts after the written data and reads nothing.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // In finally, so the parcel goes back to the pool even when the creator throws.
            parcel.recycle();
        }
    }

    @Test
    public void requestsAndResultsComeBackFromAParcel() {
        LocationRequestInternal request = new LocationRequestInternal(new zzj(),
                Arrays.asList(new ClientIdentity(1000, "welbemex.kurogo")), "continuous");
        // Relies on LocationRequestInternal's equals to compare the rebuilt request field by
        // field.
        assertEquals(request, roundTrip(request, LocationRequestInternal.CREATOR));

        StatusCallbackAdapter listener = new StatusCallbackAdapter(null);
        LocationRequestUpdate update = roundTrip(
                new LocationRequestUpdate(7, request, null, listener.asBinder()), LocationRequestUpdate.CREATOR);
        assertEquals(7, update.sequence);
        assertEquals(request, update.request);
        assertNull(update.callback);
        // Within one process the binder is expected to come back as the very listener instance,
        // not a copy, hence assertSame.
        assertSame(listener, update.listener);

        Status status = new Status(8, "no fix");
        // The status travels wrapped in a StatusResult and is compared after unwrapping.
        assertEquals(status, roundTrip(new StatusResult(status), StatusResult.CREATOR).getStatus());
    }
}
