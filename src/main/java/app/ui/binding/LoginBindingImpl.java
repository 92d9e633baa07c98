/*
 * Login layout binding that finds the root, web view and bottom-bar loader and tags the root, but
 * binds no data: a value for id 1 is accepted and not kept, and executeBindings only clears the
 * pending flags.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.resources.ids.ViewIds;
import app.login.ui.ScrollState;

public class LoginBindingImpl extends LoginBottomBarBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The web view (1) and loader (2) are both found by id here, and slot 0 is the root
        // layout, so mapBindings is sized 3.
        sViewsWithIds.put(ViewIds.login_wview, 1);
        sViewsWithIds.put(ViewIds.login_bottomBarLoader, 2);
    }
    public final android.widget.RelativeLayout mboundView0;

    public LoginBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }
    private LoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (welbemex.kurogo.views.BottomBarLoader) bindings[2]
            , (android.webkit.WebView) bindings[1]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        root.setTag(ViewIds.dataBinding, this);
        // Leaves a pending flag, so hasPendingBindings stays true until the first executeBindings
        // clears it.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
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
        // For id 1 the value is cast, which throws for a type other than ScrollState, and true is
        // returned, but the value is not stored anywhere and no flag is raised.
        boolean variableSet = true;
        if (1 == variableId) {
            ScrollState viewModel = (ScrollState) variable;
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only clears pending flags; no view is touched, since this binding has no expressions to
     * apply.
     */
    @Override
    public void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }
    // dirty flag
    public  long dirtyFlags = 0xffffffffffffffffL;
}
