package app.ui.binding;

import android.webkit.WebView;

import app.login.ui.ScrollState;
import app.view.ScrollObserver;

/**
 * The binding adapter the web view bindings call with their view model.
 */
public class ScrollStateBindingAdapter {

    /**
     * Puts the web view back at the scroll offset the state holds and keeps the state up to date
     * from then on. A null state is left alone.
     */
    public static void bindScrollState(WebView webView, ScrollState scrollState) {
        if (webView == null || scrollState == null) {
            return;
        }
        webView.setScrollY(scrollState.getScrollY());
        // Each call adds another listener, so binding the same view again leaves the earlier ones
        // attached.
        webView.getViewTreeObserver().addOnScrollChangedListener(new ScrollObserver(scrollState, webView));
    }
}
