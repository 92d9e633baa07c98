/*
 * Supplies the notification channel id used as a fallback, creating that channel when it does not
 * exist yet. Below Android O there are no notification channels, so it returns null and creates
 * nothing. On O and later, it first asks the NotificationManager for the channel and creates it
 * only if the manager has none.
 */
package app.support;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.util.PlatformVersion;

public final class FallbackChannelProvider implements ChannelIdSource {
    public final Context context;

    public FallbackChannelProvider(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final String ensureFallbackChannel() {
        if (!PlatformVersion.isAtLeastO()) {
            return null;
        } else {
            NotificationManager manager = this.context.getSystemService(NotificationManager.class);

            boolean channelExists;
            if (PlatformVersion.isAtLeastO()) {
                if (TextUtils.isEmpty("fcm_fallback_notification_channel")) {
                    channelExists = false;
                } else {
                    // The channel exists when the manager returns a channel for the id.
                    channelExists = manager.getNotificationChannel("fcm_fallback_notification_channel") != null;
                }
            } else {
                channelExists = true;
            }

            // Create the fallback channel with the label from the app's string resources
            if (!channelExists) {
                // The label is looked up by name in the app's string resources. If the app defines
                // no such string, getIdentifier returns 0 and getString throws.
                int labelId = this.context.getResources().getIdentifier("fcm_fallback_notification_channel_label", "string", this.context.getPackageName());
                manager = this.context.getSystemService(NotificationManager.class);
                NotificationChannel channel = new NotificationChannel("fcm_fallback_notification_channel", this.context.getString(labelId), NotificationManager.IMPORTANCE_DEFAULT);
                // The existence check above keeps the channel from being recreated. The same id is
                // returned whether or not it was just made.
                manager.createNotificationChannel(channel);
            }

            return "fcm_fallback_notification_channel";
        }
    }

}
