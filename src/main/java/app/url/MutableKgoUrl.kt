/*
 * Holds a parsed URL that can be changed after it is built, by adding query parameters. The
 * current KgoUrlImpl sits in parsedUrl, and every KgoUrlRef member forwards to it. If parsedUrl is
 * null, the members return fallback values instead: null, false, or an empty map or list. addParam
 * is the only method that replaces parsedUrl. It rebuilds the string from the old Uri, parses it
 * again with the same two providers, and keeps the old value if any step fails.
 */
package app.url

import android.net.Uri
import app.util.logUrlError

class MutableKgoUrl(
    originalUrl: String,
    val appUrlProvider: () -> String,
    val baseUrlProvider: () -> String
) : KgoUrlRef {

    /**
     * Constructor properties are assigned before this initializer runs, so parse can already read
     * appUrlProvider and baseUrlProvider here.
     */
    private var parsedUrl: KgoUrlImpl? = parse(originalUrl)

    override val url: String?
        get() = parsedUrl?.url

    override val isIntent: Boolean
        get() = parsedUrl?.isIntent ?: false

    override val legacyUrl: String?
        get() = parsedUrl?.legacyUrl

    override val type: String?
        get() = parsedUrl?.type

    override val isExternal: Boolean
        get() = parsedUrl?.isExternal ?: false

    override val allParams: Map<String, List<String>>
        get() = parsedUrl?.allParams ?: mapOf()

    override val params: Map<String, List<String>>
        get() = parsedUrl?.params ?: mapOf()

    override val scheme: String?
        get() = parsedUrl?.scheme

    override val navigationParent: String?
        get() = parsedUrl?.navigationParent

    override val urlString: String?
        get() = parsedUrl?.urlString

    override val uri: Uri?
        get() = parsedUrl?.uri

    override val isContact: Boolean
        get() = parsedUrl?.isContact ?: false

    override val host: String?
        get() = parsedUrl?.host

    override val isLogin: Boolean
        get() = parsedUrl?.isLogin ?: false

    override val pathSegments: List<String>
        get() = parsedUrl?.pathSegments ?: listOf()

    override val isDownload: Boolean
        get() = parsedUrl?.isDownload ?: false

    override val fullUrl: String?
        get() = parsedUrl?.fullUrl

    override val isSiteSwitch: Boolean
        get() = parsedUrl?.isSiteSwitch ?: false

    override val navigationUri: Uri?
        get() = parsedUrl?.navigationUri

    override val isNativeApp: Boolean
        get() = parsedUrl?.isNativeApp ?: false

    override val path: String?
        get() = parsedUrl?.path

    override fun getQueryParam(key: String): String? {
        return parsedUrl?.getQueryParam(key)
    }

    override fun isType(otherType: String): Boolean {
        return parsedUrl?.isType(otherType) ?: false
    }

    override fun hasParam(key: String): Boolean {
        return parsedUrl?.hasParam(key) ?: false
    }

    /**
     * Each parse gets the same providers, so a URL rebuilt later resolves against the same app and
     * base URLs as the original.
     */
    private fun parse(url: String): KgoUrlImpl? {
        return KgoUrlImpl.create(url, appUrlProvider, baseUrlProvider)
    }

    fun addParam(key: String, value: String?) {
        // Get original parsed URL
        val oldParsed: KgoUrlImpl? = parsedUrl
        val oldUri: Uri? = oldParsed?.uri

        // Attempt to add the param
        val updatedBuilder: Uri.Builder? = oldUri
            ?.buildUpon()
            ?.appendQueryParameter(key, value)
        // The URL is replaced only when the old parse, its Uri and the builder all exist, and the
        // reparse succeeds. Otherwise parsedUrl keeps its old value, which may be null.
        parsedUrl = if (oldParsed != null && oldUri != null && updatedBuilder != null) {
            // Get new string url and parse
            val newUrl: String = updatedBuilder.build().toString()
            // The rebuilt string goes through full parsing again, so derived fields such as params
            // and pathSegments reflect the added parameter.
            val newParsed: KgoUrlImpl? = parse(newUrl)

            // Make sure parse was successful
            if (newParsed != null) {
                newParsed
            } else {
                // Log error
                logUrlError("KgoUrl was not in a valid state before attempting to add param", null)

                // Keep the old parsed URL
                oldParsed
            }
        } else {
            // Log error
            logUrlError("KgoUrl was not in a valid state before attempting to add param", null)

            // Keep the old parsed URL
            oldParsed
        }
    }
}
