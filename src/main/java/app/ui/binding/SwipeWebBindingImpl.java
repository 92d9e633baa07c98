/*
 * Binds a ScrollState view model to the plain WebView of the swipe-refresh web layout. The
 * constructor maps four slots, tags the root with this binding and marks it dirty for a first
 * pass. Model changes and invalidation set bits in dirtyFlags under this object's lock and request
 * a rebind. executeBindings then reads and clears those bits and calls
 * ScrollStateBindingAdapter.bindScrollState with the current model.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ids.ViewIds;
import app.login.ui.ScrollState;

public class SwipeWebBindingImpl extends SwipeWebBinding  {

    /**
     * Only the loader (2) and refresh container (3) have id entries; slot 0 is the root layout and
     * slot 1 the web view.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.bottomBarLoader, 2);
        sViewsWithIds.put(ViewIds.pullToRefreshContainer, 3);
    }
    public final android.widget.RelativeLayout mboundView0;

    public SwipeWebBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }
    private SwipeWebBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.webkit.WebView) bindings[1]
            , (welbemex.kurogo.views.BottomBarLoader) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        // Clears the existing tags on the web view and root layout; the root is then tagged under
        // ViewIds.dataBinding.
        this.webView.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        root.setTag(ViewIds.dataBinding, this);
        // Scheduling a pass here ensures the adapter runs once even if no view model is ever set.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigning 0x2 replaces any pending flags; this is enough because 0x2 alone
                // satisfies the 0x3 check in executeBindings().
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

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
     * The model is written before bit 0x1 is set, so any pass the bit triggers sees the new value;
     * notifyPropertyChanged(1) also informs this binding's observers.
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
