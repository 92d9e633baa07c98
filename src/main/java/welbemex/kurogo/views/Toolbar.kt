/*
 * Extends the AppCompat toolbar so its navigation icon can be hidden and brought back later. The
 * overridden setNavigationIcon remembers each drawable it is given. The clear and restore methods
 * call super directly, so they never change the remembered icon.
 */
package welbemex.kurogo.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

class Toolbar: androidx.appcompat.widget.Toolbar {

    private var savedNavigationIcon: Drawable? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun clearNavigationIcon() {
        super.setNavigationIcon(null)
    }

    fun restoreNavigationIcon() {
        // If no icon was ever set through the override, this restores null.
        super.setNavigationIcon(savedNavigationIcon)
    }

    /**
     * The drawable is saved even when it is null, so a deliberate removal stays removed after
     * restoreNavigationIcon.
     */
    override fun setNavigationIcon(drawable: Drawable?) {
        super.setNavigationIcon(drawable)
        savedNavigationIcon = drawable
    }
}
