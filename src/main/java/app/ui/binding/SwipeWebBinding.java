/*
 * Abstract binding for the swipe-refresh web layout that exposes a plain WebView and holds the
 * ScrollState view model field.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.login.ui.ScrollState;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class SwipeWebBinding extends ViewDataBinding {
  public final WebView webView;

  public ScrollState mViewModel;

  /**
   * The loader and refresh container arguments are accepted but not kept; only the web view is
   * stored.
   */
  public SwipeWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
      WebView webView, BottomBarLoader bottomBarLoader, SwipeRefreshLayout pullToRefreshContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webView = webView;
  }
}
