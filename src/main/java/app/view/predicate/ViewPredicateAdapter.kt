/*
 * Wraps a View predicate lambda in a named class that implements the function type and forwards
 * each call to the lambda.
 */
package app.view.predicate

import android.view.View

class ViewPredicateAdapter(private val predicate: (View) -> Boolean) : (View) -> Boolean {
    override fun invoke(view: View): Boolean = predicate(view)
}
