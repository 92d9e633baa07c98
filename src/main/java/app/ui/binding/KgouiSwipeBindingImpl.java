/*
 * Binds a ScrollState view model to the KgouiWebView inside a swipe-refresh layout. The
 * constructor maps the root, web view, loader and refresh container into four slots, tags the root
 * and marks the binding dirty. setViewModel and invalidateAll record pending work in dirtyFlags
 * under this object's lock. executeBindings consumes that work and calls
 * ScrollStateBindingAdapter.bindScrollState with the current model.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ids.ViewIds;
import app.login.ui.ScrollState;

public class KgouiSwipeBindingImpl extends KgouiSwipeBinding  {

    /**
     * Only the loader (2) and refresh container (3) are found by id; slot 0 is the root layout and
     * slot 1 the web view.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.bottomBarLoader, 2);
        sViewsWithIds.put(ViewIds.pullToRefreshContainer, 3);
    }
    public final android.widget.RelativeLayout mboundView0;

    public KgouiSwipeBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 4 slots cover indexes 0 to 3.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private KgouiSwipeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (welbemex.kurogo.webview.KgouiWebView) bindings[1]
            , (welbemex.kurogo.views.BottomBarLoader) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        // Tags are cleared on the web view and root layout, the two views bound directly, before
        // the root is tagged with this binding.
        this.webView.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        root.setTag(ViewIds.dataBinding, this);
        // The first invalidation makes executeBindings() apply the view model on the first pass.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reports pending work whenever any flag bit is set.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewModel((ScrollState) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Raising 0x1 and then requesting a rebind makes the next pass push this model, even a null
     * one, into the web view.
     */
    public void setViewModel(ScrollState ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ScrollState viewModel = mViewModel;
        if ((dirtyFlags & 0x3L) != 0) {
                    ScrollStateBindingAdapter.bindScrollState(this.webView, viewModel);
        }
    }
    // dirty flag
    public  long dirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
