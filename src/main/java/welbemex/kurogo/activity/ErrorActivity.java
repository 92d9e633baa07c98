/*
 * Shows an error screen with a title, an optional message and optional HTML rendered in a WebView.
 * createIntent builds the launching intent from a KurogoError, putting the title and an HTML page
 * made from the title and the error's detail into extras, and onCreate reads them back. Inside the
 * WebView no link is loaded, and only a kgonative link with host resetserver acts, by resetting
 * the root server. Menu clicks and searches finish the screen after the superclass handles them.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.connectivity.MenuActivity;
import app.error.KurogoError;
import app.error.NativeError;
import app.resources.ids.LayoutRes;
import app.resources.ids.ViewIds;
import app.site.SiteManager;
import app.url.KgoUrlRef;

import app.util.LogUtils;

public class ErrorActivity extends MenuActivity {

    public class ErrorWebViewClient extends WebViewClient {
        private ErrorWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            Uri parse = Uri.parse(str);
            String scheme = parse.getScheme();
            // Only the kgonative scheme with host resetserver triggers a reset; returning true
            // keeps the WebView from loading any URL, that one included.
            if (scheme != null && scheme.equals("kgonative") && parse.getHost().equals("resetserver")) {
                SiteManager.resetRootServer();
            }
            return true;
        }
    }

    public class TitleWebChromeClient extends WebChromeClient {
        private TitleWebChromeClient() {
        }

        @Override
        public void onReceivedTitle(WebView webView, String str) {
            // The page's title replaces the action bar title; a null or empty title leaves it as
            // it was.
            if (str != null && str.length() > 0) {
                ErrorActivity.this.getSupportActionBar().setTitle(str);
            }
        }
    }

    @Override
    public void menuClick(View view) {
        // The superclass handles the click first, then this screen closes.
        super.menuClick(view);
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        TextView titleView = (TextView) findViewById(ViewIds.errorActivityTitleText);
        Intent intent = getIntent();
        // extras must be non-null here, since containsKey is called on it directly.
        if (extras.containsKey("error_title")) {
            titleView.setText(extras.getString("error_title"));
        }
        TextView textView = (TextView) findViewById(ViewIds.errorActivityDescriptionText);
        if (extras.containsKey("error_message")) {
            textView.setText(extras.getString("error_message"));
        } else {
            // Without a message the description view is hidden rather than left blank.
            textView.setVisibility(View.GONE);
        }
        String errorHtml = intent.getStringExtra("error_html");
        // The WebView keeps the visibility the layout gives it unless HTML was passed.
        if (errorHtml != null) {
            WebView webView = (WebView) findViewById(ViewIds.errorActivityDescriptionWebView);
            webView.setWebViewClient(new ErrorWebViewClient());
            webView.setWebChromeClient(new TitleWebChromeClient());
            webView.setVisibility(View.VISIBLE);
            // Loaded as UTF-8 HTML with a null base URL.
            webView.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);
        }
    }

    @Override
    public void runSearch(KgoUrlRef kgoUrlRef) {
        super.runSearch(kgoUrlRef);
        finish();
    }

    public static final Intent createIntent(Context context, KurogoError kurogoError) {
        Intent intent = new Intent(context, ErrorActivity.class);
        // The layout travels as an intent extra; onCreate here sets no content view of its own.
        intent.putExtra("LayoutResource", LayoutRes.activity_error);
        if (kurogoError.title != null) {
            intent.putExtra("error_title", kurogoError.title);
        }
        StringBuilder createBuilder = LogUtils.createBuilder("<html><head><title>");
        if (kurogoError.title != null) {
            // The title is HTML-encoded for the page title, while the detail below is appended as
            // given.
            createBuilder.append(TextUtils.htmlEncode(kurogoError.title));
        }
        createBuilder.append("</title></head><body>");
        if (kurogoError.getDetail() != null) {
            createBuilder.append(kurogoError.getDetail());
        }
        intent.putExtra("error_html", createBuilder.append("</body></html>").toString());
        return intent;
    }

    public static boolean hasErrorTemplate(KurogoError kurogoError) {
        // True only for a NativeError whose code is 114.
        return (kurogoError instanceof NativeError) && kurogoError.code == 114;
    }
}
