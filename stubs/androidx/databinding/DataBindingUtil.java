// Stand-in for the androidx databinding runtime's DataBindingUtil, which no registry here serves.
// Only inflate(...) is kept: it inflates a binding layout and hands the root to the app's
// generated mapper (app.ui.binding.DataBinderMapperImpl), as the real runtime does.
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.binding.DataBinderMapperImpl;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new DataBinderMapperImpl();
    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        final boolean useChildren = parent != null && attachToParent;
        // With several added children the library binds them all; this binds only the first.
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        // When attached, the inflated root is the parent; the new child added last is the layout.
        final View root = useChildren ? parent.getChildAt(startChildren) : view;
        return (T) sMapper.getDataBinder(bindingComponent, root, layoutId);
    }
}
