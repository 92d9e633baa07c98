/*
 * URL string helpers: host and port formatting, query stripping, and guesses about file type from
 * the extension using the platform MimeTypeMap. TEXT_MIME_TYPES lists types that render inline,
 * and isDownloadUrl treats every other known type as a download.
 */
package app.dialogs;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.util.LogUtils;

import java.util.HashSet;
import java.util.Set;

public class UrlUtils {

    public static final Set<String> TEXT_MIME_TYPES = new HashSet<>();

    static {
        TEXT_MIME_TYPES.add("application/ecmascript");
        TEXT_MIME_TYPES.add("application/javascript");
        TEXT_MIME_TYPES.add("application/json");
        TEXT_MIME_TYPES.add("text/css");
        TEXT_MIME_TYPES.add("text/ecmascript");
        TEXT_MIME_TYPES.add("text/html");
        TEXT_MIME_TYPES.add("text/javascript");
        TEXT_MIME_TYPES.add("text/plain");
    }

    public static String getHostWithPort(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        if (port != -1) {
            host = host + ":" + port;
        }
        return host;
    }

    public static boolean isCalendarFile(String address) {

        // ".ics" is accepted directly. Other endings are checked through the MIME map, so any
        // extension mapped to text/calendar also counts. The extension is everything after the
        // last dot, so "a.ics?x=1" yields "ics?x=1" and is not recognised.
        if (address.endsWith(".ics")) {
            return true;

        } else if (address.contains(".")) {
            String segment = address.substring(address.lastIndexOf(".") + 1);
            MimeTypeMap mapper = MimeTypeMap.getSingleton();
            String mimeType = mapper.getMimeTypeFromExtension(segment);
            return "text/calendar".equalsIgnoreCase(mimeType);
        }

        return false;
    }

    public static String stripQuery(String address) {
        if (address == null) {
            return null;
        }

        // Cuts at the first '?'. For example, "a/b?x=1" becomes "a/b". The fragment after '#' is
        // kept when there is no query.
        int keyIndex = address.indexOf('?');

        if (keyIndex == -1) {
            return address;
        }

        return address.substring(0, keyIndex);
    }

    public static boolean isDownloadUrl(String address) {
        MimeTypeMap mimeTypeResolver = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(address);

        if (TextUtils.isEmpty(extension)) {
            return false;
        }

        String mimeType = mimeTypeResolver.getMimeTypeFromExtension(extension);
        // Unknown extensions give no MIME type and so return false. For example, ".pdf" maps to
        // application/pdf, which is not in the set, so it counts as a download. ".html" maps to
        // text/html, so it does not.
        if (!TextUtils.isEmpty(mimeType) && !TEXT_MIME_TYPES.contains(mimeType.toLowerCase())) {
            LogUtils.logDebug("type guess? ", mimeType);
            return true;
        }

        return false;
    }
}
