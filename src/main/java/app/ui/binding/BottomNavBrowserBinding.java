/*
 * Abstract binding for the bottom-navigation browser layout that exposes the web view and holds
 * the ScrollState view model field.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import app.login.ui.ScrollState;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class BottomNavBrowserBinding extends ViewDataBinding {
  public final WebView webView;

  public ScrollState mViewModel;

  /**
   * The button, loader and menu arguments are not stored in any field here; only the web view is
   * kept.
   */
  public BottomNavBrowserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton backButton, ImageButton externalButton, ImageButton forwardButton,
      ImageButton refreshButton, BottomBarLoader bottomBarLoader, LinearLayout bottomMenu,
      WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webView = webView;
  }
}
