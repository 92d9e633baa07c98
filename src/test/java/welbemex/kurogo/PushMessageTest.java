/*
 * Checks that a push message reaches the app's messaging service, turns into a notification, and
 * that tapping the notification opens the right screen. message builds the data bundle. deliver
 * finds the service the manifest declares for the messaging-event action, runs it under
 * Robolectric and returns the newest notification the manager holds. tap fires the notification's
 * content intent, runs the NotificationActivity it starts and returns the intent that activity
 * starts in turn, which is what the tests inspect.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;

/**
 * Push messages: the test is the push service, which hands a message to the service the
 * manifest names for it; the notification is read through Robolectric's NotificationManager.
 */
public class PushMessageTest extends SiteTest {

    @Test
    public void messageBecomesANotificationWhoseTapOpensItsUrl() throws Exception {
        startApp();
        // The URL points at the site server's main site, so the page the tap opens can actually be
        // served.
        Notification notification = deliver(message("site-push", "Orientation day", server.baseUrl("main") + "/news/orientation"));
        assertEquals("Orientation day", notification.extras.getString(Notification.EXTRA_TITLE));
        // The channel is looked up by the id the notification carries, so this checks the name of
        // the channel the service created.
        assertEquals("Messages", notificationManager().getNotificationChannel(notification.getChannelId()).getName());

        Intent open = tap(notification);
        assertEquals(server.baseUrl("main") + "/news/orientation", open.getStringExtra("url"));
        // The relayed intent is fed to a fresh ModuleActivity as its launch intent. The trailing
        // "?" in the match means the app must have appended query parameters to the message's URL.
        ModuleActivity opened = Robolectric.buildActivity(ModuleActivity.class, open).setup().get();
        waitFor("the message's page", () -> pageUrl(opened) != null && pageUrl(opened).contains("/main/news/orientation?")
                && pageHtml(opened).contains("Orientation day is on 2 September"));
    }

    @Test
    public void messagesTheFiltersRejectShowNothing() throws Exception {
        // Three messages the service must drop: a foreign sender, a URL with no title, and neither
        // title nor URL.
        deliver(message("another-sender", "Orientation day", server.baseUrl("main") + "/news/orientation"));
        deliver(message("site-push", null, server.baseUrl("main") + "/news/orientation"));
        deliver(message("site-push", null, null));
        // The list must be empty, so a notification from any one of the three messages fails the
        // test.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationWithoutUrlOpensTheApp() throws Exception {
        Intent open = tap(deliver(message("site-push", "Welcome back", null)));
        // With no url extra the relayed intent still targets ModuleActivity, so the app opens at
        // its own start.
        assertEquals(ModuleActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("url"));
    }

    /** A message as the push service gets it: the sender and the data. */
    static Bundle message(String from, String title, String url) {
        Bundle message = new Bundle();
        message.putString("from", from);
        // nanoTime gives each message built in one run its own id.
        message.putString("google.message_id", "0:" + System.nanoTime());
        // Null arguments leave the key out of the bundle instead of storing null, which is how the
        // rejected messages lack a title or URL.
        if (title != null) {
            message.putString("title", title);
        }
        if (url != null) {
            message.putString("url", url);
        }
        return message;
    }

    /**
     * Hands the message to the service the manifest declares for messaging events, as the push
     * service does, and gives the last notification, or null.
     */
    static Notification deliver(Bundle message) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to the app's own services.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(message);
        // If the manifest declares no service for this action, resolveService gives null and the
        // next line throws.
        ResolveInfo service = app.getPackageManager().resolveService(event, 0);
        // The class named in the manifest is loaded and run through create and then startCommand
        // with this event, with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), event).create().startCommand(0, 1);
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        // The last notification in the list is the newest one, and null means the service posted
        // nothing.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Taps the notification: its intent opens NotificationActivity, which gives the app's intent. */
    static Intent tap(Notification notification) throws PendingIntent.CanceledException {
        // Robolectric records the activity the pending intent starts instead of launching it.
        notification.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
        // NotificationActivity finishes itself during setup once it has passed the intent on.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    static NotificationManager notificationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }
}
