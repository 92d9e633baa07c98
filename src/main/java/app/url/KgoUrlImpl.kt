/*
 * Parses a raw URL string once, in the constructor, into a normalized Uri, a resolved type and
 * three parameter maps, and every property then reads that stored state. Relative URLs are
 * resolved against the app URL, and kgo URLs whose host is web or api are rebuilt on top of the
 * base URL. Query parameters are split into control keys (params), all other keys (externalParams)
 * and their union (allParams), while keys without a value are kept apart and put back at the front
 * each time buildUri produces a Uri. The companion create turns any construction failure into
 * null.
 */
package app.url

import android.net.Uri
import android.net.UrlQuerySanitizer
import app.core.Constants
import okhttp3.HttpUrl

class KgoUrlImpl private constructor(
    private val rawUrl: String,
    private val appUrlProvider: () -> String,
    private val baseUrlProvider: () -> String
) : KgoUrl {

    companion object {

        /**
         * Any Throwable from the constructor, such as a blank URL or one still without a scheme
         * after resolution, is logged and becomes null, so callers see null rather than an
         * exception.
         */
        fun create(url: String, getAppUrl: () -> String, getBaseUrl: () -> String): KgoUrlImpl? {
            return try {
                KgoUrlImpl(url, getAppUrl, getBaseUrl)
            } catch (e: Throwable) {
                logError(e.message ?: "Error creating KgoUrl", e)
                null
            }
        }
    }

    override val url get() = rawUrl
    /**
     * Always non-null once construction finishes, because the kgo host, a query parameter, the
     * scheme or the base-URL comparison supplies a value.
     */
    override val type: String
    /**
     * Control parameters only: keys accepted by hasPrefix for _kgologin_ or _kgourl_, excluding
     * _kgourl_lat, plus the resolved type added at the end of init.
     */
    override val params: MutableMap<String, MutableList<String>>
    /**
     * Union of control and other parameters; lists keep insertion order and hold each distinct
     * value once.
     */
    override val allParams: MutableMap<String, MutableList<String>>
    /**
     * Every parameter that is not a control key; navigationUri uses only these for external types.
     */
    private val externalParams: MutableMap<String, MutableList<String>>
    /**
     * Set from the navigation-parent query key, so a later occurrence overwrites an earlier one,
     * while params and allParams keep the first.
     */
    override var navigationParent: String? = null
    /**
     * The resolved and possibly rebuilt Uri; whenever a Uri is produced, buildUri replaces the
     * query it carries.
     */
    private val parsedUri: Uri
    /**
     * Keys that arrived without a value; they stay out of every map and are written back at the
     * front of each built query.
     */
    private val nullValueKeys: MutableList<String>

    init {
        if (rawUrl.isBlank()) throw Exception("URI is blank")

        nullValueKeys = kotlin.collections.mutableListOf()
        params = mutableMapOf()
        externalParams = mutableMapOf()
        allParams = mutableMapOf()

        var urlType: String? = null
        // normalizeScheme lowercases the scheme, so comparisons below such as kgo or mailto match
        // whatever case the input used.
        var workingUri: Uri = Uri.parse(rawUrl).normalizeScheme()

        // If a relative uri, resolve it to the apps Uri

        var baseUrl = if (workingUri.isRelative) appUrlProvider()?.let { HttpUrl.parse(it) } else null

        // Resolution yields null when the app URL does not parse or the reference cannot be
        // resolved; the unresolved Uri is then kept and, lacking a scheme, fails the check below.
        workingUri = baseUrl?.resolve(rawUrl)?.let { Uri.parse(it.toString()) } ?: workingUri
        // Determine type

        val schemeVal = workingUri.scheme ?: throw Exception("Unable to determine scheme for URI: $workingUri")

        // For kgo URLs a non-null host becomes the type, so a type parameter in the query no
        // longer decides the type.
        if (schemeVal == "kgo") {

            urlType = workingUri.host

            // Only web and api kgo URLs are rebuilt: the base URL keeps its own scheme, authority
            // and path, and the kgo path segments are appended after it.
            if (urlType != null && setOf("web", "api").contains(urlType)) {

                val newBaseUri = Uri.parse(baseUrlProvider())

                val builder = newBaseUri.buildUpon()

                workingUri.pathSegments.forEach {
                    builder.appendPath(it)
                }

                val currentQuery = workingUri.encodedQuery

                if (currentQuery != null && currentQuery.isNotEmpty()) {

                    val newQuerySanitizer = parseSanitizer(workingUri)

                    val unsupportedValues = mutableListOf<String>()

                    newQuerySanitizer.parameterList.forEach {
                        val (key, value) = it

                        if (value == null) {
                            unsupportedValues += key
                        } else {
                            builder.appendQueryParameter(key, value)
                        }

                    }

                    // keys without a value need to be added to the uri manually because appendQueryParameter requires a value
                    if (unsupportedValues.isNotEmpty()) {

                        // Worked example, with a base URL that has no query: query flag&x=1 gives
                        // a builder query of x=1 and unsupportedValues [flag], so sb becomes flag&
                        // and the final query is flag&x=1; with query flag alone, sb is just flag.
                        val buildUri = builder.build()

                        val unsupportedValueKeysQueryParams = buildUri.encodedQuery
                        val sb = StringBuilder()

                        unsupportedValues.forEachIndexed { index, k ->

                            sb.append(Uri.encode(newQuerySanitizer.unescape(k)))

                            // append the '&' separator unless this is the last key and no other query params follow
                            if (index < unsupportedValues.size.dec() || !(unsupportedValueKeysQueryParams.isNullOrEmpty())) {
                                sb.append("&")
                            }
                        }

                        // without this empty check, the final query may incorrectly contain a trailing '&' when none should exist.
                        val unsupportedValueKeysUpdatedQuery = if (sb.toString().isNotEmpty()) sb.toString() else null

                        // keys without a value are placed before the existing query params
                        builder.encodedQuery(
                            if (!(unsupportedValueKeysQueryParams.isNullOrEmpty())) "$unsupportedValueKeysUpdatedQuery$unsupportedValueKeysQueryParams" else unsupportedValueKeysUpdatedQuery
                        )
                    }
                }

                // From here workingUri is the rebuilt form, so scheme, host and path refer to the
                // base URL, not the kgo URL.
                workingUri = builder.build()
            }
        }

        // Opaque URIs skip parsing entirely, so their maps stay empty apart from the type added at
        // the end.
        if (workingUri.isHierarchical) {
            workingUri.encodedQuery?.let { query ->
                if (query.isNotEmpty()) {
                    val querySanitizer = parseSanitizer(workingUri)
                    querySanitizer.parameterList?.let {

                        for (parameter in it) {
                            val (key, value) = parameter

                            if (value == null) {
                                nullValueKeys += key
                                continue
                            }

                            // Seperate the kgourl control parameters from the other parameters so we can
                            // manipulate them separately

                            // if we're dealing with a kgourl or kgologin control key

                            if (key.hasPrefix("_kgologin_", "_kgourl_") && !key.hasPrefix("_kgourl_lat")) {
                                // containsParamKey is true only for the type or navigation-parent
                                // key when it is already present, so those two keep their first
                                // value while other control keys collect every distinct value.
                                if (!params.containsParamKey(key, _KGOURL_TYPE, _KGOURL_NAVIGATIONPARENT)) { // the type and navigation parent are only added once
                                    params.addValue(key, value) // kgourl and kgologin params get added to the params list
                                }

                                // Determine whether the type parameter has been set
                                if (urlType == null && key == _KGOURL_TYPE) {
                                    // Only the first type key counts, and only when the kgo host
                                    // has not already set the type.
                                    urlType = value
                                }

                                // extract the navigationParent value
                                else if (key == _KGOURL_NAVIGATIONPARENT) navigationParent = value

                            } else {

                                // all other params are kept for external navigation
                                externalParams.addValue(key, value)
                            }

                            // The same first-value rule for type and navigation parent applies to
                            // allParams.
                            if (!allParams.containsParamKey(key, _KGOURL_TYPE, _KGOURL_NAVIGATIONPARENT)) { // the type and navigation parent are only added once
                                allParams.addValue(key, value) // every param gets added to the full params list
                            }
                        }
                    }
                }
            }
        }

        // Determine type

        if (urlType == null) {

            // This scheme fallback runs only when neither the kgo host nor a query parameter
            // supplied a type.
            urlType = when (schemeVal) {
                "mailto" -> KgoUrl.types.EMAIL
                "email" -> KgoUrl.types.EMAIL
                "phone" -> KgoUrl.types.PHONE
                "tel" -> KgoUrl.types.PHONE
                "sms" -> KgoUrl.types.SMS
                "webcal" -> KgoUrl.types.WEBCAL
                else -> null
            }

            // Check if anything from here matches current site path

            if (urlType == null) {
                val baseURIActual = baseUrlProvider()?.let { Uri.parse(it) }

                // A same-authority URL is WEB only when each base path segment within the URL's
                // length matches; for base segments [a, b], URL paths [a], [a, b, c] and [] give
                // WEB, while [a, c] gives EXTERNAL.
                urlType = if (workingUri.isHierarchical && baseURIActual.hasSameAuthority(workingUri)) {
                    // every base path segment that the url has must match at the same position
                    val isBasePath = baseURIActual?.pathSegments?.let { baseSegments ->
                        workingUri.pathSegments?.let matching@{ segments ->
                            baseSegments.forEachIndexed { index, segment ->
                                if (index <= segments.lastIndex && segments[index] != segment) return@matching false
                            }
                            true
                        }
                    } ?: false
                    if (isBasePath) KgoUrl.types.WEB else KgoUrl.types.EXTERNAL
                } else {
                    KgoUrl.types.EXTERNAL
                }
            }
        }

        // urlType cannot be null here, because every fallback branch above assigns WEB or
        // EXTERNAL.
        val resolvedType: String = urlType!!
        // addValue skips the resolved type when the query already gave the same value, but a
        // different query type value stays first in the list, ahead of a kgo host type.
        params.addValue(_KGOURL_TYPE, resolvedType)
        allParams.addValue(_KGOURL_TYPE, resolvedType)

        type = resolvedType
        parsedUri = workingUri
    }

    /**
     * Keys that arrived without a value return null here, even though hasParam reports them as
     * present.
     */
    override fun getQueryParam(key: String): String? = allParams[key]?.firstOrNull()
    /**
     * Parses fullUrl again only to read its scheme, which normalizeScheme has already lowercased.
     */
    override val isIntent get() = Uri.parse(fullUrl)?.scheme == "intent"

    override fun isType(otherType: String) = type == otherType

    /**
     * Carries only control parameters plus valueless keys, dropping every other query parameter.
     */
    override val legacyUrl get() = buildUri(parsedUri, params).toString()

    override fun hasParam(key: String) = allParams.containsKey(key) || nullValueKeys.contains(key)

    override val isExternal get() = type == KgoUrl.types.EXTERNAL

    override val scheme get() = parsedUri.scheme
    /**
     * host, path and pathSegments read the rebuilt Uri, so for rebuilt kgo web or api URLs they
     * describe the base URL.
     */
    override val host get() = uri.host
    override val path get() = uri.path

    override val urlString get() = navigationUri.toString()
    /**
     * Rebuilt on every access, with all parameters in insertion order.
     */
    override val uri get() = buildUri(parsedUri, allParams)

    override val isContact get() = setOf(
        KgoUrl.types.PHONE,
        KgoUrl.types.EMAIL,
        KgoUrl.types.SMS
    ).contains(type)

    /**
     * Checked against the raw string, so it reflects the URL as given, before any resolution or
     * rebuilding.
     */
    override val isLogin get() = rawUrl.hasPrefix(Constants.PLAIN_URL_NO_TABS) || hasParam("_kgologin_action")

    override val pathSegments: List<String> get() = uri.pathSegments ?: listOf()

    /**
     * External, native, share and contact types drop the control parameters, while every other
     * type, WEBCAL included, keeps them.
     */
    override val navigationUri: Uri
        get() {
            return when {
                KgoUrl.types.externalTypes.contains(type) -> buildUri(parsedUri, externalParams)
                else -> buildUri(parsedUri, allParams)
            }
        }

    override val isDownload: Boolean get() = hasParam("_kgourl_download")

    override val fullUrl: String get() = uri.toString()

    override val isSiteSwitch: Boolean
        get() = params["_kgourl_siteswitch"]?.isNotEmpty() ?: false && (isType(KgoUrl.types.APP) || isType(
            KgoUrl.types.SITE
        ))


    override val isNativeApp: Boolean get() = isType(KgoUrl.types.NATIVE_APP)

    /**
     * For non-opaque URIs this rebuilds the query from the given map in list order, so duplicates
     * removed by addValue stay removed: a=1&a=1 comes back as a=1.
     */
    private fun buildUri(workingUri: Uri, params: Map<String, List<String>>): Uri {
        val builder = workingUri.normalizeScheme().buildUpon()
        if (!workingUri.isOpaque) {
            builder.clearQuery()

            params.forEach { (k, vs) ->
                for (v in vs) builder.appendQueryParameter(k, v)
            }
        }

        // Valueless keys are re-encoded and placed first: with nullValueKeys [flag] and a built
        // query of x=1 the result is flag&x=1, and with no other parameters it is just flag.
        if (nullValueKeys.isNotEmpty()) {
            val buildUri = builder.build()
            val existingQueryParams = buildUri.encodedQuery

            val sb = StringBuilder()
            nullValueKeys.forEachIndexed { index, k ->
                sb.append(Uri.encode(LenientQuerySanitizer().unescape(k)))
                if (index < nullValueKeys.size.dec() || !(existingQueryParams.isNullOrEmpty())) {
                    sb.append("&")
                }
            }

            // without this empty check, the final query may incorrectly contain a trailing '&' when none should exist.
            val updatedQueryParams = if (sb.toString().isNotEmpty()) sb.toString() else null

            builder.encodedQuery(if (existingQueryParams.isNullOrEmpty()) updatedQueryParams else "$updatedQueryParams$existingQueryParams") // keys without a value are placed before the existing query params
        }

        return builder.build().normalizeScheme()
    }

    private fun parseSanitizer(uri: Uri): UrlQuerySanitizer {
        val sanitizer = LenientQuerySanitizer()
        // Without this flag parameterList would hold only registered keys, and none are registered
        // here.
        sanitizer.allowUnregisteredParamaters = true
        sanitizer.unregisteredParameterValueSanitizer = UrlQuerySanitizer.getAllButNulLegal() // accept every character except NUL
        uri.encodedQuery?.let { query -> sanitizer.parseQuery(query) }
        return sanitizer
    }

    /**
     * Creates the list on first use and ignores a value already present, so each key holds
     * distinct values in first-seen order.
     */
    private fun MutableMap<String, MutableList<String>>.addValue(key: String, value: String) {
        val existingList = getOrPut(key) { mutableListOf() }
        if (!existingList.contains(value)) existingList.add(value)
    }

    /**
     * Returns true only when compareKey is one of keys and the map already holds it; any other key
     * always gives false, so callers add it freely.
     */
    private fun MutableMap<String, MutableList<String>>.containsParamKey(compareKey: String, vararg keys: String): Boolean {

        keys.forEach {
            if (compareKey == it) if (this.containsKey(it)) return true
        }

        return false
    }
}
