/*
 * Accepts a push message only when it is not null and its data map holds at least one entry.
 */
package app.filter;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NonEmptyFilter {
    public static boolean accept(RemoteMessage data) {

        if (data != null) {
            Map<String, String> bundle = data.getData();
            return !bundle.isEmpty();
        }
        return false;
    }
}
