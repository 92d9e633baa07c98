/*
 * Abstract base for the login layout binding that passes the component, root and field count on to
 * ViewDataBinding.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import welbemex.kurogo.views.BottomBarLoader;

public abstract class LoginBottomBarBinding extends ViewDataBinding {

  /**
   * The loader and web view arguments are not stored in any field here.
   */
  public LoginBottomBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      BottomBarLoader bottomBarLoader, WebView loginWview) {
    super(_bindingComponent, _root, _localFieldCount);
  }
}
