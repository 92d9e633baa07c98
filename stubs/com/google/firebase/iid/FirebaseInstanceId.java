// Small working replacement of Firebase's FirebaseInstanceId (the Firebase SDK is not served by
// the registry): a stand-in push service that makes its own token, a random one, on first use and
// keeps it in SharedPreferences, answering getInstanceId() with an already completed Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> instances = new HashMap<>();

    private final SharedPreferences preferences;

    private FirebaseInstanceId(FirebaseApp app) {
        this.preferences = app.getApplicationContext()
                .getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = instances.get(app);
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId(app);
            instances.put(app, instanceId);
        }
        return instanceId;
    }

    /** A completed Task whose result holds this installation's token. */
    public Task<InstanceIdResult> getInstanceId() {
        final String token = getOrMakeToken();
        // The real getInstanceId may return a Task still pending while the token is fetched from
        // the server; this one never is.
        return Tasks.forResult((InstanceIdResult) () -> token);
    }

    private synchronized String getOrMakeToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
