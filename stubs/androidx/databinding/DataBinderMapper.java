// Stand-in for the androidx databinding runtime's DataBinderMapper, which no registry here serves:
// turns an inflated binding layout into its generated binding class. Only the member
// DataBindingUtil uses is kept.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);
}
