/*
 * Keeps a vertical scroll offset in a ViewModel, starting at zero.
 */
package app.login.ui

import androidx.lifecycle.ViewModel

class ScrollState : ViewModel() {
    var scrollY: Int = 0
}
