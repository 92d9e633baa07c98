/*
 * Drives every kgobridge command through the page's WebViewClient and reads the script the app
 * then runs in the page. Each test opens a bridge page with openBridgePage, takes a command's link
 * from the page HTML with link, and sends it through click. It then completes the native side by
 * pressing a dialog button, returning an activity result, granting or denying location, or
 * simulating a location, and compares answer with the expected handleNativeCallback call. Some
 * tests edit a link's query before clicking it to cover absent or unusual parameters. After each
 * step the main looper is idled so posted work runs before the page is read.
 */
package webbridge.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.login.ui.ChoiceDialogFragment;
import app.resources.ids.ViewIds;
import com.welbemex.qrscanner.QRScannerActivity;
import welbemex.kurogo.SiteTest;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * The stand-in's bridge page asks for each command with a kgobridge: link whose statusCallback is
 * its number (1 alert, 2 action sheet, 3 share, 4 contact, 5 event, 6 watch, 7 unwatch, 8 plugin,
 * 9 plugin_exists, 10 unknown); the app answers with kgoBridge.handleNativeCallback in the page.
 */
public class BridgeCommandsTest extends SiteTest {

    @Test
    public void alertAndActionSheetAnswerWithTheButtonPressed() {
        ModuleActivity activity = openBridgePage("bridge");

        click(activity, link(activity, 1));
        // BUTTON_NEGATIVE is the alert's Cancel button, and its label comes back as the result;
        // the third argument, the error, is null.
        pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("kgoBridge.handleNativeCallback(1, {\"button\":\"Cancel\"}, null);", answer(activity));

        click(activity, link(activity, 2));
        // The action sheet is a ChoiceDialogFragment found by its tag, and its list view holds the
        // choices.
        ListView choices = actionSheet(activity).getDialog().findViewById(ViewIds.dlg_choices);
        // Item 2 is checked by its label, then clicked by position, and the answer carries the
        // position, not the label.
        assertEquals("Directory", choices.getItemAtPosition(2));
        choices.performItemClick(null, 2, 2);
        assertEquals("kgoBridge.handleNativeCallback(2, {\"button\":2}, null);", answer(activity));
    }

    @Test
    public void cancelledDialogsLeaveThePageWithoutAnAnswer() {
        ModuleActivity activity = openBridgePage("bridge");
        // The last script before any command is kept, so any later answer would show as a change.
        String before = answer(activity);

        click(activity, link(activity, 2));
        // Cancelling each dialog, instead of pressing a button, dismisses it without sending a
        // callback.
        actionSheet(activity).getDialog().cancel();
        click(activity, link(activity, 1));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // After idling, the cancelled sheet's fragment is gone from the fragment manager.
        assertEquals(null, actionSheet(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, answer(activity));
    }

    @Test
    public void shareContactAndEventAnswerWhenTheirScreenReturns() {
        ModuleActivity activity = openBridgePage("bridge");

        click(activity, link(activity, 3));
        // The started intent wraps the share intent in EXTRA_INTENT, so the shared text is read
        // from the inner one.
        IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        Intent sent = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.baseUrl("main") + "/home", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Even a cancelled share answers, with null for both result and error.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals("kgoBridge.handleNativeCallback(3, null, null);", answer(activity));

        click(activity, link(activity, 4));
        IntentForResult contact = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Grace Hopper", contact.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // RESULT_OK with an empty intent is enough to answer added:true.
        shadowOf(activity).receiveResult(contact.intent, Activity.RESULT_OK, new Intent());
        assertEquals("kgoBridge.handleNativeCallback(4, {\"added\":true}, null);", answer(activity));

        click(activity, link(activity, 5));
        IntentForResult event = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Orientation day", event.intent.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time is in milliseconds, while the link's start parameter is in seconds:
        // start=N gives N*1000, and start=N.5 gives N*1000+500.
        assertEquals(1914588000000L, event.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        shadowOf(activity).receiveResult(event.intent, Activity.RESULT_OK, new Intent());
        assertEquals("kgoBridge.handleNativeCallback(5, {\"added\":true}, null);", answer(activity));
    }

    @Test
    public void shareWithoutAPayloadOpensNoShareSheet() {
        ModuleActivity activity = openBridgePage("bridge");

        // Removing the _nativeAPI parameter together with its trailing & leaves share without a
        // payload, and then no activity starts.
        click(activity, link(activity, 3).replaceFirst("_nativeAPI=[^&]*&", ""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void eventTimesInFractionalSecondsOpenTheCalendar() {
        ModuleActivity activity = openBridgePage("bridge");

        // Appending .5 to the start seconds checks that a decimal is parsed and scaled, giving 500
        // ms more than the whole-second case.
        click(activity, link(activity, 5).replaceFirst("start=(\\d+)", "start=$1.5"));
        IntentForResult event = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1914588000500L, event.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void watchWithAnEmptyTimeoutAnswersTheTimeoutAfterTheDefault() {
        // The permission is granted first, so watch goes straight to location updates without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ModuleActivity activity = openBridgePage("bridge");

        // With an empty timeout value the app falls back to its default, which must end within the
        // 2 seconds idled, because the answer is the error with code 253.
        click(activity, link(activity, 6).replace("timeout=5000", "timeout="));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(answer(activity), answer(activity).startsWith("kgoBridge.handleNativeCallback(6, null, {\"code\":253"));
    }

    @Test
    public void watchAnswersWithTheFixAndUnwatchStops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ModuleActivity activity = openBridgePage("bridge");
        // The manager comes from the activity, so the shadow simulates on the same manager the app
        // listens to.
        LocationManager locationManager = activity.getSystemService(LocationManager.class);

        click(activity, link(activity, 6));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3736);
        fix.setLongitude(-71.1097);
        // simulateLocation delivers to the registered listener, and idling lets the answer be
        // posted into the page.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Only latitude and longitude appear in the answer.
        assertEquals("kgoBridge.handleNativeCallback(6, {\"latitude\":42.3736,\"longitude\":-71.1097}, null);", answer(activity));

        click(activity, link(activity, 7));
        // Unwatch answers at once, with null for both result and error.
        assertEquals("kgoBridge.handleNativeCallback(7, null, null);", answer(activity));
    }

    @Test
    public void deniedLocationPermissionShowsTheErrorAlert() {
        ModuleActivity activity = openBridgePage("bridge");

        click(activity, link(activity, 6));
        // Without the permission, watch asks for it with request code 77.
        assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The denial is handed straight to the activity, as the system would hand it.
        activity.onRequestPermissionsResult(77, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Something went wrong.", alert.<TextView>findViewById(android.R.id.message).getText().toString());
        // No answer for command 6 reaches the page; the failure shows only as the alert.
        assertFalse(answer(activity).startsWith("kgoBridge.handleNativeCallback(6"));
    }

    @Test
    public void pluginLaunchAnswersWithThePluginsResultAndPluginExistsWithItsCapabilities() {
        ModuleActivity activity = openBridgePage("bridge");

        click(activity, link(activity, 8));
        IntentForResult plugin = shadowOf(activity).getNextStartedActivityForResult();
        // The plugin launch starts the registered QRScannerActivity for a result, with request
        // code 999 and the did_invoke flag set.
        assertEquals(QRScannerActivity.class.getName(), plugin.intent.getComponent().getClassName());
        assertEquals(999, plugin.requestCode);
        assertTrue(plugin.intent.getBooleanExtra("webbridge.plugin.did_invoke", false));
        // the answer QRScannerActivity gives the bridge, the scanned code as JSON (QRScannerTest runs
        // the scanner itself)
        shadowOf(activity).receiveResult(plugin.intent, Activity.RESULT_OK,
                new Intent().putExtra("webbridge.plugin.result_data", "{\"data\":\"ROOM 101\"}"));
        // The result_data extra is passed back unchanged as the callback's result.
        assertEquals("kgoBridge.handleNativeCallback(8, {\"data\":\"ROOM 101\"}, null);", answer(activity));

        click(activity, link(activity, 9));
        // For a known plugin, plugin_exists answers with an empty JSON object.
        assertEquals("kgoBridge.handleNativeCallback(9, {}, null);", answer(activity));
    }

    @Test
    public void unknownPluginAnswersNotFound() {
        ModuleActivity activity = openBridgePage("bridge/unknown-plugin");

        click(activity, link(activity, 8));
        // No activity is launched for an unregistered plugin.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        // The launch reports 404 with the generic failure title, plugin_exists reports 404 with
        // "Plugin not found", and both carry an empty message.
        assertEquals("kgoBridge.handleNativeCallback(8, null, {\"code\":404,\"title\":\"The command failed.\",\"message\":\"\"});",
                answer(activity));

        click(activity, link(activity, 9));
        assertEquals("kgoBridge.handleNativeCallback(9, null, {\"code\":404,\"title\":\"Plugin not found\",\"message\":\"\"});",
                answer(activity));
    }

    @Test
    public void unknownCommandAnswersUnsupportedAndACommandNeedsItsCallbackId() {
        ModuleActivity activity = openBridgePage("bridge");

        click(activity, link(activity, 10));
        // An unknown command reports code 0, and its message quotes the bridge URL with slashes
        // escaped as \/ in the JSON.
        assertTrue(answer(activity).startsWith("kgoBridge.handleNativeCallback(10, null, {\"code\":0,\"title\":\"Unsupported command\","
                + "\"message\":\"The app does not support this command: kgobridge:\\/\\/nosuchcommand\\/run?"));

        // the bridge url must carry its numeric statusCallback (NativeCommand)
        assertThrows(NumberFormatException.class, () -> click(activity, link(activity, 1).replace("&statusCallback=1", "")));
    }

    /** Starts the app and opens a bridge page of the stand-in. */
    private ModuleActivity openBridgePage(String path) {
        ModuleActivity activity = startApp();
        activity.loadFragment(server.baseUrl("main") + "/" + path);
        // The wait needs both the URL and the commands list in the HTML, since link reads the
        // links from that HTML.
        waitFor("the bridge page", () -> pageUrl(activity).contains("/main/" + path) && pageHtml(activity).contains("id=\"commands\""));
        return activity;
    }

    /** The kgobridge: URL of the page's link for command n. */
    private static String link(ModuleActivity activity, int n) {
        // Each command's link sits in an li with id cmd-n, and the group captures its href.
        Matcher m = Pattern.compile("<li id=\"cmd-" + n + "\"><a href=\"([^\"]+)\"").matcher(pageHtml(activity));
        assertTrue(m.find());
        // The HTML writes & as &amp; inside the href, so it is turned back to let the query split
        // as the WebView would see it.
        return m.group(1).replace("&amp;", "&");
    }

    /** Follows a link as the page's WebView does: it asks its WebViewClient. */
    private static void click(ModuleActivity activity, String url) {
        WebView view = activity.getCurrentPageFragment().webView;
        // A true result means the app handled the kgobridge URL itself instead of letting the
        // WebView load it. Exceptions from handling the command come straight out of this call,
        // which the test without a statusCallback relies on.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script the app ran in the page. */
    private static String answer(ModuleActivity activity) {
        // Only the latest script is kept, so each check must directly follow the command it
        // answers.
        return shadowOf(activity.getCurrentPageFragment().webView).getLastEvaluatedJavascript();
    }

    private static void pressAlertButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the button's click handler send its answer into the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment actionSheet(ModuleActivity activity) {
        // Returns null when no sheet is showing, as after a cancel.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ChoiceDialogFragment.TAG);
    }
}
