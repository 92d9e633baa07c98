package app.url

import android.net.Uri
import android.net.UrlQuerySanitizer
import app.util.logUrlError

/** The kgourl control parameters that KgoUrlImpl keeps apart from the other query parameters. */
const val _KGOURL_TYPE = "_kgourl_type"
/**
 * Both names start with an underscore.
 */
const val _KGOURL_NAVIGATIONPARENT = "_kgourl_navigationparent"

fun logError(message: String, e: Throwable?) = logUrlError(message, e)

/**
 * True when the string starts with any prefix. With no prefixes it is false.
 */
fun String.hasPrefix(vararg prefixes: String): Boolean = prefixes.any { startsWith(it) }

/** True when both uris name the same host and port. */
fun Uri?.hasSameAuthority(other: Uri): Boolean = this != null && authority.equals(other.authority, ignoreCase = true)

/**
 * Lets a pair be destructured as (name, value). The value may be null.
 */
operator fun UrlQuerySanitizer.ParameterValuePair.component1(): String = mParameter

operator fun UrlQuerySanitizer.ParameterValuePair.component2(): String? = mValue
