// A plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no package
// registry reachable here serves. The push service starts the app's subclass (declared in the
// manifest for the com.google.firebase.MESSAGING_EVENT action) with the message's Bundle as the
// intent's extras; this hands it over as a RemoteMessage to onMessageReceived, nothing more.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The real service also routes deleted-message, send and new-token events elsewhere.
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called with each message the push service delivers. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
