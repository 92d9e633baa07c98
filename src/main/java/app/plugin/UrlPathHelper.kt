/*
 * Turns an optional URL string into a KgoUrlRef through KgoUrlCreator and reads the first path
 * segment from it.
 */
package app.plugin

import android.net.Uri
import app.url.KgoUrlCreator
import app.url.KgoUrlRef

class UrlPathHelper(url: String?) {
    @JvmField
    val url: KgoUrlRef? = if (url != null) {
        KgoUrlCreator.create(url)
    }
    else null

    val firstPathSegment: String?
        get() {
            val uri = url?.let { Uri.parse(it.url) }
            // A URL with an empty path has no segments, so the result is null.
            return if (uri?.pathSegments != null && uri.pathSegments.size > 0) {
                uri.pathSegments[0]
            } else null
        }
}
