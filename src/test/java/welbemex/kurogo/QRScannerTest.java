/*
 * Checks how the QR scanner activity routes a scanned code, with zxing's CaptureActivity answered
 * by hand. The helpers must run in order: startScanner builds QRScannerActivity from the intent
 * the app recorded, and scan answers the CaptureActivity request the scanner made on setup, then
 * idles the looper. answerTheApp then hands the scanner's result back to the ModuleActivity that
 * launched it, and lastScript reads the JavaScript the page's WebView evaluated last. A site page
 * URL opens in the app, and a code asked for by a page returns to it through the bridge. Any other
 * scheme goes to ACTION_VIEW, plain text goes to a dialog, and a cancel gives a toast and a null
 * callback.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.welbemex.qrscanner.QRScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.url.KgoUrlCreator;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * QR scanner: the camera is zxing's CaptureActivity, whose answer the test gives as that
 * activity's result; the scanner routes the code as its code says.
 */
public class QRScannerTest extends SiteTest {

    @Test
    public void scannedPageUrlOpensInTheApp() {
        ModuleActivity activity = startApp();
        // Reaches the scanner the way a user would: the links page first, then its QR scanner
        // plugin link.
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "All kinds of links"));
        waitFor("the links page", () -> pageUrl(activity).contains("/main/links?"));
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "QR scanner plugin"));

        // The scanner launch the click recorded, kept so its intent can be matched when the result
        // is passed back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        QRScannerActivity scanner = startScanner(started);
        scan(scanner, Activity.RESULT_OK, server.baseUrl("main") + "/news/library");

        assertTrue(scanner.isFinishing());
        // The scanner must finish with result code 111, and the same code is passed on to the app
        // below.
        assertEquals(111, shadowOf(scanner).getResultCode());
        // receiveResult hands the result to the ModuleActivity as if the scanner had returned,
        // with the scanned URL in the result intent.
        shadowOf(activity).receiveResult(started.intent, 111, shadowOf(scanner).getResultIntent());
        waitFor("the scanned page", () -> pageUrl(activity).contains("/main/news/library?")
                && pageHtml(activity).contains("The new library opens"));
    }

    @Test
    public void codeScannedForThePageGoesBackToIt() {
        ModuleActivity activity = openBridgePage();
        QRScannerActivity scanner = startScanner(shadowOf(activity).getNextStartedActivityForResult());
        scan(scanner, Activity.RESULT_OK, "ticket 42");

        assertTrue(scanner.isFinishing());
        answerTheApp(activity, scanner);
        // The pattern allows any numeric callback id, and requires the code as the data field and
        // null as the error.
        assertTrue(lastScript(activity), lastScript(activity).matches(
                "kgoBridge\\.handleNativeCallback\\(\\d+, \\{\"data\":\"ticket 42\"\\}, null\\);"));
    }

    @Test
    public void otherSchemesOpenOutsideAndPlainTextIsShown() {
        // Built without a launch intent, as if opened on its own, so nothing waits for its result.
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        scan(scanner, Activity.RESULT_OK, "tel:+16175550100");
        Intent view = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:+16175550100", view.getDataString());
        // After handing off a tel: link the scanner has nothing left to show and finishes.
        assertTrue(scanner.isFinishing());

        // A second scanner is needed because the first has already finished.
        QRScannerActivity textScanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        scan(textScanner, Activity.RESULT_OK, "Room 101, Main Hall");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Room 101, Main Hall", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The scanner stays open while the text dialog shows and finishes only after its OK button
        // is clicked and the looper runs.
        assertFalse(textScanner.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(textScanner.isFinishing());
    }

    @Test
    public void cancelledScanAnswersThePageWithNothing() {
        ModuleActivity activity = openBridgePage();
        QRScannerActivity scanner = startScanner(shadowOf(activity).getNextStartedActivityForResult());
        // A null code means the cancel arrives with no result intent at all.
        scan(scanner, Activity.RESULT_CANCELED, null);

        // The toast uses the platform's own "Cancel" string.
        assertEquals(activity.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        answerTheApp(activity, scanner);
        // The callback carries null data and null error, so the page can tell a cancel from a
        // scanned code.
        assertTrue(lastScript(activity), lastScript(activity).matches("kgoBridge\\.handleNativeCallback\\(\\d+, null, null\\);"));
    }

    /** The bridge test page, its "Launch plugin qrscanner" link clicked. */
    ModuleActivity openBridgePage() {
        ModuleActivity activity = startApp();
        // Opens the bridge test page directly through the menu URL path instead of clicking
        // through the links page.
        activity.openMenuUrl(KgoUrlCreator.INSTANCE.create(server.baseUrl("main") + "/bridge"));
        waitFor("the bridge page", () -> pageUrl(activity).contains("/main/bridge?"));
        LoginTest.click(activity, LoginTest.link(pageHtml(activity), "Launch plugin qrscanner"));
        return activity;
    }

    static QRScannerActivity startScanner(ShadowActivity.IntentForResult started) {
        // Fails early if the app launched anything other than the scanner.
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
    }

    /** What zxing's CaptureActivity gives back: the code it read, or a cancel. */
    static void scan(QRScannerActivity scanner, int resultCode, String code) {
        // The CaptureActivity launch the scanner made during setup, which this helper answers.
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The scanner must ask with IntentIntegrator's request code, or its result handling would
        // not match the answer.
        assertEquals(IntentIntegrator.REQUEST_CODE, capture.requestCode);
        // A successful answer is shaped like zxing's own: the scan action with the text and a
        // QR_CODE format. A cancel passes no intent.
        shadowOf(scanner).receiveResult(capture.intent, resultCode, code == null ? null
                : new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        // Idling runs the work the scanner posted, such as its dialog, toast, new activity or
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the scanner's result to the app, which asked for it with the bridge's request code. */
    static void answerTheApp(ModuleActivity activity, QRScannerActivity scanner) {
        // scanner.getIntent() is the intent the app launched it with, so the app receives exactly
        // the result code and data the scanner set.
        shadowOf(activity).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastScript(ModuleActivity activity) {
        return shadowOf(activity.getCurrentPageFragment().webView).getLastEvaluatedJavascript();
    }
}
