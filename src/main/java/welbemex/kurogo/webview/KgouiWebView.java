package welbemex.kurogo.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The web view of the app's own pages. It knows the pull-to-refresh layout around it, so a page
 * that has finished loading ends a refresh in progress.
 */
public class KgouiWebView extends WebView {

    /**
     * Null when no layout is set; onPageLoaded then does nothing.
     */
    public SwipeRefreshLayout parentSwipeRefreshLayout;

    public KgouiWebView(Context context) {
        super(context);
    }

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Null detaches the view from its layout. */
    public void setParentSwipeRefreshLayout(SwipeRefreshLayout layout) {
        parentSwipeRefreshLayout = layout;
    }

    /**
     * Makes the view take focus on touch, so the page's form fields get the keyboard.
     */
    public void init() {
        setFocusable(true);
        // Without focus in touch mode, a tap would not focus the view, and its fields would not
        // get the keyboard.
        setFocusableInTouchMode(true);
    }

    /** Called when a page has finished loading: stops the pull-to-refresh spinner. */
    public void onPageLoaded() {
        // Does nothing without a layout or a refresh in progress, so it can be called after every
        // load.
        if (parentSwipeRefreshLayout != null && parentSwipeRefreshLayout.isRefreshing()) {
            parentSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
