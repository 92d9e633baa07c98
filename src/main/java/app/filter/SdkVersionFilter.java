/*
 * Rejects every message on Android versions below M; on M and newer the decision is left entirely
 * to TitleFilter.
 */
package app.filter;

import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

public class SdkVersionFilter {

    public static boolean accept(RemoteMessage data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return TitleFilter.accept(data);
    }
}
