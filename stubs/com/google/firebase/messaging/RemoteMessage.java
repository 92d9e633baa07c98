// A plain stand-in for Firebase Cloud Messaging's RemoteMessage, which no package registry
// reachable here serves. It keeps only what the app's message filters read: the sender
// (getFrom) and the data payload (getData), read from the same Bundle extras that the real class
// is built from; FirebaseMessagingService hands it to the app's messaging service.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The sender id or topic the message came from. */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The message's data payload: every string extra except the delivery's own keys. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type")
                        && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }
}
