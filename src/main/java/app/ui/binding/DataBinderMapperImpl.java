package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ids.LayoutRes;

/**
 * Maps each binding layout to its binding class, as the databinding compiler's generated mapper
 * does: the root of each layout carries the tag "layout/NAME_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // A root without a tag cannot be matched, so this throws before any layout check, even for
        // layouts not handled here.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == LayoutRes.fragment_browser) {
            // Layout and tag must agree. A tag from another layout throws instead of binding the
            // wrong class.
            if ("layout/fragment_browser_0".equals(tag)) {
                return new BottomNavBrowserBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_browser is invalid. Received: " + tag);
        }
        if (layoutId == LayoutRes.fragment_kgo) {
            if ("layout/fragment_kgo_0".equals(tag)) {
                return new KgouiSwipeBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_kgo is invalid. Received: " + tag);
        }
        if (layoutId == LayoutRes.fragment_browser_no_nav) {
            if ("layout/fragment_browser_no_nav_0".equals(tag)) {
                return new SwipeWebBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_browser_no_nav is invalid. Received: " + tag);
        }
        if (layoutId == LayoutRes.fragment_login) {
            if ("layout/fragment_login_0".equals(tag)) {
                return new LoginBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for fragment_login is invalid. Received: " + tag);
        }
        // Any other layout gives null, meaning this mapper has no binding for it.
        return null;
    }
}
