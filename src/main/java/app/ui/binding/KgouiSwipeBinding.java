/*
 * Abstract binding for the swipe-refresh layout that exposes a KgouiWebView and holds the
 * ScrollState view model field.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.login.ui.ScrollState;

import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.KgouiWebView;

public abstract class KgouiSwipeBinding extends ViewDataBinding {
  public final KgouiWebView webView;

  public ScrollState mViewModel;

  /**
   * The loader and refresh container are not stored in any field; only the web view is kept for
   * subclasses.
   */
  public KgouiSwipeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      KgouiWebView webView, BottomBarLoader bottomBarLoader, SwipeRefreshLayout pullToRefreshContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webView = webView;
  }
}
