package app.util;

import android.util.Log;

/**
 * Builds log messages and writes them to the Android log. The builder methods all start a
 * StringBuilder with the given text; callers use them under several names.
 */
public final class LogUtils {
    private static final String TAG = "App";

    private LogUtils() {
    }

    /**
     * Every builder name returns a new StringBuilder holding the text. A null text throws
     * NullPointerException.
     */
    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilder(String text) {
        return builder(text);
    }

    public static StringBuilder buildMessage(String text) {
        return builder(text);
    }

    public static StringBuilder createBuilder(String text) {
        return builder(text);
    }

    public static StringBuilder startLog(String text) {
        return builder(text);
    }

    public static StringBuilder startMessage(String text) {
        return builder(text);
    }

    public static String concat(String text, Object value) {
        // Concatenation turns a null text or value into "null", so this never throws on null.
        return text + value;
    }

    public static String buildMessage(String text, Object value) {
        return concat(text, value);
    }

    public static String buildPattern(String start, String middle, String end) {
        return start + middle + end;
    }

    public static void log(String text, Object value) {
        Log.d(TAG, concat(text, value));
    }

    public static void logDebug(String text, Object value) {
        log(text, value);
    }

    public static void logMessage(String text, Object value) {
        log(text, value);
    }

    public static void logException(Throwable e, StringBuilder message) {
        // The caller's builder is changed in place by appending the exception's toString, and the
        // stack trace is logged with it.
        Log.e(TAG, message.append(e).toString(), e);
    }

    public static void logError(Throwable e, StringBuilder message) {
        logException(e, message);
    }

    public static void appendError(Throwable e, StringBuilder message) {
        logException(e, message);
    }
}
