/*
 * Builds KgoUrlRef instances from strings or Android intents, using two URL suppliers held in
 * process-wide mutable state. getAppUrl and getBaseUrl must both be assigned before create or
 * createFromIntent is called, otherwise those calls throw. createFromIntent goes through create
 * and then adds type and navigation-parent parameters, so a URL opened from an intent is marked
 * internal.
 */
package app.url

import android.content.Intent

object KgoUrlCreator {

    lateinit var getAppUrl: () -> String
    lateinit var getBaseUrl: () -> String

    private fun checkInitialized() {
        if (!(::getAppUrl.isInitialized && ::getBaseUrl.isInitialized))
            throw Exception("KgoUrlCreator.init() must be called before calling create()")
    }

    /**
     * A null string yields null; any other string is passed on together with the supplier
     * functions themselves rather than their current results.
     */
    fun create(url: String?): KgoUrlRef? {
        checkInitialized()
        if (url == null) return null
        return MutableKgoUrl(url, getAppUrl, getBaseUrl)
    }

    fun createFromIntent(intent: Intent): KgoUrlRef? {
        checkInitialized()

        val action = intent.action
        val data = intent.data

        // An intent with no action or no data gives null, and so does a null result from create.
        if (action != null && data != null) {
            val kgoUrl = create(data.toString())
            if (kgoUrl != null) {

                // The cast assumes create always returns a MutableKgoUrl, which is the only type it
                // builds.
                if (!kgoUrl.hasParam(_KGOURL_TYPE)) {
                    (kgoUrl as MutableKgoUrl).addParam(_KGOURL_TYPE, KgoUrl.types.INTERNAL)
                }

                val navParent = kgoUrl.params[_KGOURL_NAVIGATIONPARENT]?.firstOrNull()
                // A missing, empty or CURRENT navigation parent gets INTERNAL added; any other
                // parent is left as given.
                when {
                    navParent.isNullOrEmpty() -> (kgoUrl as MutableKgoUrl).addParam(_KGOURL_NAVIGATIONPARENT, KgoUrl.types.INTERNAL)
                    navParent == KgoUrl.types.CURRENT -> (kgoUrl as MutableKgoUrl).addParam(_KGOURL_NAVIGATIONPARENT, KgoUrl.types.INTERNAL)
                }

                return kgoUrl
            }
        }
        return null
    }
}
