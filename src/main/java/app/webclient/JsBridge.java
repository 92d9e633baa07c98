/*
 * Exposes an object to page JavaScript whose @JavascriptInterface methods pass page AJAX calls,
 * link clicks and form submissions to the listener. The listener is cast to BaseWebClient, and the
 * data arrives wrapped in AjaxRequest and FormSubmission holders. getInterceptHeader reads the
 * post_interceptor raw resource on first use and caches the text in a static field shared by every
 * instance.
 */
package app.webclient;

import android.webkit.JavascriptInterface;

import app.resources.ids.RawIds;
import app.dialogs.VersionUtils;

import welbemex.kurogo.application.KurogoApplication;

public class JsBridge {
    public JsListener listener;
    /**
     * Null until the first getInterceptHeader call, and after that it holds the resource text for
     * the life of the process.
     */
    public static String interceptHeaderCache;
    public static final String TAG = "b";

    public JsBridge(JsListener listener) {
        this.listener = listener;
    }

    public static String getInterceptHeader() {
        if (interceptHeaderCache == null) {
            interceptHeaderCache =
                    VersionUtils.readStream(KurogoApplication.instance.getResources().openRawResource(RawIds.post_interceptor), "");
        }
        return interceptHeaderCache;
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread, so the listener
     * methods they reach run off the UI thread too.
     */
    @JavascriptInterface
    public void customAjax(final String method) {
        ((BaseWebClient) listener).onPageMessage(new AjaxRequest(method));
    }

    @JavascriptInterface
    public void customLinkClick(final String url) {
        ((BaseWebClient) listener).setClickedLink(url);
    }

    /**
     * The page passes the form's action, method, fields as JSON and enctype.
     */
    @JavascriptInterface
    public void customSubmit(final String action, final String method, final String requestData,
                             final String enctype) {
        ((BaseWebClient) listener).onFormMessage(new FormSubmission(action, method, requestData, enctype));
    }

    public interface JsListener {
        void onPageMessage(AjaxRequest ajaxRequest);
    }

    /**
     * Holds one page form submission. url carries the form's action, and data the fields as the
     * page encoded them in JSON.
     */
    public static class FormSubmission {
        public String url;
        public String method;
        public String data;
        public String enctype;

        public FormSubmission(String url, String method, String data, String enctype) {
            this.url = url;
            this.method = method;
            this.data = data;
            this.enctype = enctype;
        }
    }

    public static class AjaxRequest {
        public String method;

        public AjaxRequest(String method) {
            this.method = method;
        }
    }

}
