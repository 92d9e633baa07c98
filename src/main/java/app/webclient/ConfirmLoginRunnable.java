/*
 * Shows the activity's loader and tags the WebView with the confirm_credential_msg key.
 * LoginWebViewClient.onPageFinished reads that tag to decide whether the loader stays up after the
 * next page load, and then clears the tag.
 */
package app.webclient;

import android.webkit.WebView;

import app.resources.ids.StringIds;

import welbemex.kurogo.activity.ModuleActivity;

public class ConfirmLoginRunnable implements Runnable {
    public final WebView webView;
    public final ModuleActivity activity;

    public ConfirmLoginRunnable(LoginWebViewClient loginWebViewClient, ModuleActivity loginActivity, WebView view) {
        activity = loginActivity;
        webView = view;
    }

    @Override
    public void run() {
        activity.setLoaderVisible(true);
        webView.setTag(StringIds.confirm_credential_msg, true);
    }
}
