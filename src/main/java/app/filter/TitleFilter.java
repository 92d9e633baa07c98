/*
 * Accepts a push message only when it came from the sender ID that KurogoApplication reports and
 * its data holds a non-empty "title" value; null messages and other senders are rejected.
 */
package app.filter;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Rejects notifications with no title set
 */
public class TitleFilter {

    public static boolean accept(RemoteMessage data) {
        if (data != null) {
            String from = data.getFrom();
            Map<String, String> bundle = data.getData();
            if (KurogoApplication.getGcmSenderId().equals(from)) {
                String pushTitle = bundle.get("title");
                return !TextUtils.isEmpty(pushTitle);
            }
        }
        return false;
    }
}
