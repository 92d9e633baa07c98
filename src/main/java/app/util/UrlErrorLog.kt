package app.util

import android.util.Log

/** Reports an error of the URL model to the log. */
fun logUrlError(message: String, t: Throwable?) {
    // A null throwable logs the message alone, without a stack trace.
    Log.e("KgoUrl", message, t)
}
