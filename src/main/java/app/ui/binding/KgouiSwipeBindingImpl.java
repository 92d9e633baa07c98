package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import app.resources.ids.ViewIds;
import app.login.ui.ScrollState;

import b.u.v;

public class KgouiSwipeBindingImpl extends KgouiSwipeBinding  {

    /**
     * Slots 0 and 1 are taken by the root and the web view; the ids below fill slots 2 and 3.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.bottomBarLoader, 2);
        sViewsWithIds.put(ViewIds.pullToRefreshContainer, 3);
    }
    public final android.widget.RelativeLayout mboundView0;

    public KgouiSwipeBindingImpl(b.j.d_2 bindingComponent, View root) {
        // Four binding slots in total.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 4, sViewsWithIds));
    }
    private KgouiSwipeBindingImpl(b.j.d_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (welbemex.kurogo.webview.KgouiWebView) bindings[1]
            , (welbemex.kurogo.views.BottomBarLoader) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.webView.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        root.setTag(b.j.g.a_2.dataBinding, this);
        // The first invalidation makes a() apply the view model on the first pass.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // This replaces the whole flag word, so only the 0x2 bit is left set.
                dirtyFlags = 0x2L;
        }
        d();
    }

    @Override
    public boolean c() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for variable id 1.
     */
    @Override
    public boolean a(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewModel((ScrollState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(ScrollState ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        a(1);
        super.d();
    }

    @Override
    public void a() {
        // Copies and clears the flags atomically, so a concurrent setViewModel is picked up by the
        // next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ScrollState viewModel = mViewModel;
        // Both the model flag and the full-invalidation flag lead to a rebind.
        if ((dirtyFlags & 0x3L) != 0) {
                    v.a(this.webView, viewModel);
        }
    }
    // dirty flag
    public  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
