package app.login.ui

import b.o.t

/**
 * Holds the last scroll offset seen by a ScrollObserver; starts at zero until the first scroll
 * event.
 */
class ScrollState : t() {
    var scrollY: Int = 0
}
