/*
 * Copies a view's scrollY into the shared ScrollState each time the view tree reports a scroll
 * change.
 */
package app.view

import android.view.View
import android.view.ViewTreeObserver
import app.login.ui.ScrollState

class ScrollObserver(val scrollState: ScrollState, val view: View) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        scrollState.scrollY = view.scrollY
    }
}
