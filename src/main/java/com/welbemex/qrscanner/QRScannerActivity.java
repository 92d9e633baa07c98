/*
 * Starts a barcode scan as soon as the activity is created and acts on the scanned text when the
 * scanner returns. When a web page launched it, the text goes back as JSON in a result extra and
 * the activity finishes. Otherwise the phone vibrates and kgo and http(s) URIs, with any
 * browserType query value turned into _kgourl_nativebrowser, are handed to an app plugin. Other
 * schemes go to any app that can view them, and text that cannot be handled is shown in an alert.
 * onCreate sets mWebBridgeInvoked before the scan starts, and onActivityResult branches on it.
 */
package com.welbemex.qrscanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import app.connectivity.BaseActivity;
import app.url.KgoUrlCreator;
import app.url.KgoUrlRef;
import app.plugin.ActivityPlugin;
import app.dialogs.AlertDialogs;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import qrcode.scanner.resources.ScanAlertListener;
import qrcode.scanner.resources.Strings;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScannerActivity extends BaseActivity {


    /**
     * Configured and launched in onCreate; its result arrives through onActivityResult.
     */
    public IntentIntegrator mScanner;

    /**
     * Read from the launching intent in onCreate; it decides between returning JSON to the web
     * page and acting on the code here.
     */
    public boolean mWebBridgeInvoked;


    // <browserType>: "appScreen" or "appModal" or "systemBrowserEmbedded" or "systemBrowserExternal"
    // <_kgourl_nativebrowser>: "internal_page" or "internal" or "external_embedded" or "external_app"
    public static HashMap<String, String> BROWSER_TYPES;
    static {
        // Keys are stored lowercased because lookups use the lowercased query value, so "AppModal"
        // becomes "appmodal" and maps to "internal".
        BROWSER_TYPES = new HashMap<String, String>();
        BROWSER_TYPES.put("appScreen".toLowerCase(), "internal_page");
        BROWSER_TYPES.put("appModal".toLowerCase(), "internal");
        BROWSER_TYPES.put("systemBrowserEmbedded".toLowerCase(), "external_embedded");
        BROWSER_TYPES.put("systemBrowserExternal".toLowerCase(), "external_app");
    }

    public final Uri rewriteBrowserUri(Uri kgoUri) {
        String browserType = kgoUri.getQueryParameter("browserType"); // nothing or <browserType>
        if (browserType != null && !browserType.isEmpty()) {
            browserType = browserType.toLowerCase();
            if (BROWSER_TYPES.containsKey(browserType)) {
                browserType = BROWSER_TYPES.get(browserType);
                Uri.Builder uriBuilder = kgoUri.buildUpon();

                // now extract all query params except the browser ones
                Set<String> queryParamNames = kgoUri.getQueryParameterNames();
                // getQueryParameter yields only the first value of a name, so a name given more
                // than once keeps only that value, and the rebuilt order follows the HashMap
                // rather than the scanned URI.
                Map<String, String> queryParams = new HashMap<String, String> ();
                for (String paramName : queryParamNames) {
                    if (paramName != null && !paramName.equals("_kgourl_nativebrowser") && !paramName.equals("browserType")) {
                        queryParams.put (paramName, kgoUri.getQueryParameter(paramName));
                    }
                }
                // buildUpon keeps the old query, so without clearing it every kept parameter would
                // appear twice.
                uriBuilder.clearQuery();
                for (String paramName : queryParams.keySet()) {
                    uriBuilder.appendQueryParameter(paramName, queryParams.get(paramName));
                }
                uriBuilder.appendQueryParameter("_kgourl_nativebrowser", browserType);
                kgoUri = uriBuilder.build();
            }
        }
        return kgoUri;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result or null contents leads to the cancel branch below.
        IntentResult res = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if ((res != null) && (res.getContents() != null)) {
            String qrCode = res.getContents();
            if (mWebBridgeInvoked) {
                // web page initiated a call to this activity, return the string to them as a result:
                Intent resultData = new Intent();
                try {
                    // A scanned "abc" is returned as {"data":"abc"}.
                    resultData.putExtra ("webbridge.plugin.result_data", new JSONObject().put("data", qrCode).toString());
                    setResult(Activity.RESULT_OK, resultData);
                } catch (JSONException jsx) {
                    // the only error was in constructing the JSON
                    setResult(HttpURLConnection.HTTP_INTERNAL_ERROR, resultData);
                }
                finish();
            } else {
                setResult(Activity.RESULT_OK);

                // we'll let the user know we got it with a short vibration
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) {
                    v.vibrate(500);
                }

                // kgo and http(s) URIs are handed to the matching app plugin
                try {
                    // Uri.parse does not validate, so plain text such as "hello" yields a null
                    // scheme and ends in the alert below.
                    Uri uri = Uri.parse(qrCode);
                    if (uri.getScheme() != null) {
                        String scheme = uri.getScheme();
                        // The comparison is case-sensitive, so a scheme written as "HTTP" takes
                        // the other-app branch.
                        if (scheme.equals("kgo") || scheme.equals("http") || scheme.equals("https")) {
                            uri = rewriteBrowserUri(uri);

                            KgoUrlRef kgoUrlRef = KgoUrlCreator.INSTANCE.create(uri.toString());
                            // When no reference is created, nothing else happens and the activity
                            // stays open.
                            if (kgoUrlRef != null) {
                                ActivityPlugin.selectPlugin(this, kgoUrlRef);
                            }
                        } else { // some other scheme, try and open a native or web app for it
                            try {
                                Intent launchInt = new Intent(Intent.ACTION_VIEW);
                                launchInt.setData(uri);
                                startActivity(launchInt);
                                // Finishing comes only after startActivity succeeds; when no app
                                // handles the URI the activity stays to show the alert.
                                finish();
                            } catch (ActivityNotFoundException anfx) {
                                Log.e("QRScannerActivity", "scanned code is not a valid URI");

                                // not an HTTP or HTTPS or kgo URI, alert the user, we don't know what this is
                                AlertDialogs.showAlert(QRScannerActivity.this, "QR Code", qrCode, -1, new ScanAlertListener(this));
                            }
                        }
                    } else {
                        // not a valid URI at all, alert the user, we don't know what this is
                        AlertDialogs.showAlert(QRScannerActivity.this, "QR Code", qrCode, -1, new ScanAlertListener(this));
                    }
                } catch (Exception e) {
                    // Any other failure while parsing, rewriting or selecting a plugin falls back
                    // to the same alert showing the raw text.
                    Log.e("QRScannerActivity", "Exception in QR Scanner onActivityResult: " + e.toString());
                    AlertDialogs.showAlert(QRScannerActivity.this, "QR Code", qrCode, -1, new ScanAlertListener(this));
                }
            }
        } else {
            Log.e("QRScannerActivity", "ERROR, no intent result");
            Toast.makeText(this, getString(android.R.string.cancel), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if ((extras != null)) {
            mWebBridgeInvoked = extras.getBoolean("webbridge.plugin.did_invoke", false);
        } else {
            mWebBridgeInvoked = false;
        }

        // The settings are applied before initiateScan so they take effect for this scan.
        mScanner = new IntentIntegrator(this);
        mScanner.setOrientationLocked(true);
        mScanner.setBeepEnabled(false);
        mScanner.setPrompt(getString(Strings.help_text));

        mScanner.initiateScan();

        // Placeholder result code; onActivityResult replaces it, so the caller sees 999 only if
        // the activity ends before a scan result arrives.
        setResult(999);
    }
}
