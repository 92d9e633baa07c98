/*
 * Turns each push message that passes both filters into a posted notification. The message's data
 * map is copied into a Bundle that becomes the tap intent's extras for NotificationActivity. Its
 * "title" entry is the title, and a per-message tag is built from the uptime clock. show then
 * resolves the context and channel from the builder's providers, makes a distinct PendingIntent
 * per tag and posts under that tag with id 0.
 */
package welbemex.kurogo.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.filter.NonEmptyFilter;
import app.filter.SdkVersionFilter;
import app.support.ContextProvider;
import app.support.FallbackChannelProvider;
import app.support.NotificationBuilder;
import app.support.NotificationParams;
import app.support.OptionsHolder;
import welbemex.kurogo.activity.NotificationActivity;

/**
 * Receives the push messages: one that the message filters accept (the app's sender, a title)
 * becomes a notification on the fallback channel, whose tap hands the message's data, its "url"
 * among them, to NotificationActivity.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A message either filter rejects is dropped without any notification or log.
        if (!NonEmptyFilter.accept(message) || !SdkVersionFilter.accept(message)) {
            return;
        }
        // Every data value is a string, so putString carries the whole map; the Bundle lets it
        // travel as intent extras.
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        // The tag is unique per message unless two arrive in the same millisecond of uptime; then
        // the second replaces the first, since both post with id 0.
        NotificationBuilder builder = new NotificationBuilder(data, "FCM-Notification:" + SystemClock.uptimeMillis());
        // A message without "title" leaves the title null.
        builder.title = data.getString("title");
        builder.intent = new Intent(this, NotificationActivity.class).putExtras(data);
        builder.contextSource = new ContextProvider(this);
        builder.channelSource = new FallbackChannelProvider(this);
        show(new NotificationParams(builder, new OptionsHolder()));
    }

    /** Posts the notification under the params' tag; each gets its own tap intent. */
    static void show(NotificationParams params) {
        // Precondition: the sources must be a ContextProvider and a FallbackChannelProvider, or
        // these casts throw ClassCastException.
        Context context = ((ContextProvider) params.contextSource).context;
        String channel = ((FallbackChannelProvider) params.channelSource).ensureFallbackChannel();
        // The request code comes from the tag, so each notification keeps its own extras; with a
        // shared code FLAG_UPDATE_CURRENT would overwrite earlier ones. FLAG_IMMUTABLE states the
        // mutability Android 12 and up requires.
        PendingIntent tap = PendingIntent.getActivity(context, params.tag.hashCode(), params.intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(params.title)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        // The tag, not the fixed id 0, tells notifications apart.
        context.getSystemService(NotificationManager.class).notify(params.tag, 0, notification);
    }
}
