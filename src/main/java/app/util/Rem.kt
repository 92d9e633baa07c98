package app.util

import android.util.Log

/** Reports an error of the URL model to the log. */
fun REM(message: String, t: Throwable?) {
    Log.e("KgoUrl", message, t)
}
