package app.url

import android.net.Uri

/**
 * KgoUrl interface
 *
 * A class for modelling and manipulating urls
 */
interface KgoUrl {

    val url: String?

    val scheme: String?

    val host: String?

    val type: String?

    val urlString: String?

    val uri: Uri?

    val params: Map<String, List<String>>

    /**
     * The combined [Map] of all query parameters contained in this [KgoUrl] instance.
     * This includes KGOUrl control querystring parameters as well as regular querystring parameters,
     * irrespective of whether or not this url is an outbound/external url.
     */
    val allParams: Map<String, List<String>>

    val navigationParent: String?

    val path: String?

    val isContact: Boolean

    val isExternal: Boolean

    val isIntent: Boolean

    val isNativeApp: Boolean

    val isLogin: Boolean

    val pathSegments: List<String>

    val isDownload: Boolean get() = hasParam("_kgourl_download")

    val fullUrl: String? get() = uri.toString()

    /**
     * True only when a siteswitch control parameter has at least one value and the url is of type
     * app or site.
     */
    val isSiteSwitch: Boolean
        get() = params["_kgourl_siteswitch"]?.isNotEmpty() ?: false && (isType(KgoUrl.types.APP) || isType(
            KgoUrl.types.SITE
        ))

    val navigationUri: Uri?

    val legacyUrl: String?

    fun isType(otherType: String): Boolean

    fun hasParam(key: String): Boolean

    /**
     * The value of the first occurrence of a query parameter with the specified [key].
     */
    fun getQueryParam(key: String): String?

    companion object types {
        const val NONE = "none"
        const val SITE = "site"
        const val MODULE = "module"
        const val APP = "app"
        const val CURRENT = "current"
        const val SHARE = "share"
        const val SMS = "sms"
        const val INTERNAL = "internal"
        const val EXTERNAL = "external"
        const val PHONE = "phone"
        const val EMAIL = "email"
        const val WEBCAL = "webcal"
        const val NATIVE_APP = "native_app"
        const val NATIVE_PLUGIN = "native_plugin"
        const val WEB = "web"
        const val API = "api"

        // Types a navigation parent value may take.
        val parentTypes = setOf(NONE, SITE, CURRENT, MODULE)

        // Types whose navigation drops the kgourl control parameters and keeps only the plain
        // query.
        val externalTypes = setOf(EXTERNAL, NATIVE_APP, NATIVE_PLUGIN, SHARE, EMAIL, PHONE, SMS)
    }

}
