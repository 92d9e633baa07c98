/*
 * A WebViewClient that sends every navigation to IntentHelper.openUrl outside the WebView, so the
 * WebView itself never loads a new page.
 */
package app.dialogs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        IntentHelper.openUrl(view.getContext(), url);

        // Returning true cancels the WebView's own load.
        return true;
    }
}
