/*
 * Marker type shared by the local callback stub and its remote proxy.
 */
package app.location;

import android.os.IInterface;

public interface LocationCallbacks extends IInterface {
}
