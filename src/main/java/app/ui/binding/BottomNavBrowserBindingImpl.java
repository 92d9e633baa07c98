/*
 * Binds a ScrollState view model to the web view of the bottom-navigation browser layout. The
 * constructor finds views through ViewDataBinding.mapBindings, tags the root with this binding and
 * schedules a first pass. setViewModel and invalidateAll set bits in dirtyFlags under this
 * object's lock and request a rebind. executeBindings later takes and clears those bits and hands
 * the current model to ScrollStateBindingAdapter.bindScrollState.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ids.ViewIds;
import app.login.ui.ScrollState;

public class BottomNavBrowserBindingImpl extends BottomNavBrowserBinding  {

    /**
     * Maps layout view ids to their slots in the array mapBindings fills: slots 2 to 7 for the
     * menu, buttons and loader. Slot 0 is the root layout and slot 1 the web view; neither is in
     * this map.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.urla_bottomMenu, 2);
        sViewsWithIds.put(ViewIds.urla_action_back, 3);
        sViewsWithIds.put(ViewIds.urla_action_forward, 4);
        sViewsWithIds.put(ViewIds.urla_action_external, 5);
        sViewsWithIds.put(ViewIds.urla_action_refresh, 6);
        sViewsWithIds.put(ViewIds.urla_bottomBarLoader, 7);
    }
    public final android.widget.RelativeLayout mboundView0;

    public BottomNavBrowserBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 8 is the slot count, one more than the highest index used, 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }
    /**
     * Slot indexes must agree with sViewsWithIds. The back button (3) is passed first, while the
     * external button (5) precedes the forward one (4) to match the base constructor's parameter
     * order.
     */
    private BottomNavBrowserBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.ImageButton) bindings[5]
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.ImageButton) bindings[6]
            , (welbemex.kurogo.views.BottomBarLoader) bindings[7]
            , (android.widget.LinearLayout) bindings[2]
            , (android.webkit.WebView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the tags left on the views this binding owns, then tags the root under
        // ViewIds.dataBinding so the binding can be found from its view.
        this.mboundView0.setTag(null);
        this.webView.setTag(null);
        root.setTag(ViewIds.dataBinding, this);
        // Marks everything dirty so the first pass of executeBindings() pushes the view model into
        // the web view even while it is null.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True from construction until the first executeBindings, and again after each setViewModel or
     * invalidateAll.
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
     * The model is stored before bit 0x1 is raised, so the rebind the bit triggers reads the new
     * value.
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
