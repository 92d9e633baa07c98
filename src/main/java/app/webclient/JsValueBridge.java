/*
 * Declares a JavaScript-callable onValue method and a constructor taking a web view and a field
 * name, both with empty bodies.
 */
package app.webclient;

import android.webkit.JavascriptInterface;

import welbemex.kurogo.webview.KgouiWebView;

public class JsValueBridge {

    public JsValueBridge(KgouiWebView view, String field) {}

    @JavascriptInterface
    public void onValue(String result) {}

}
