/*
 * Small string helpers: version comparison and parsing, trimming of characters, reading a stream,
 * and cleaning up WebView titles. compareVersions guards against null and delegates to
 * VERSION_COMPARATOR. The comparator strips any leading non-digits and compares the fixed
 * four-part arrays that parseVersionParts builds, part by part.
 */
package app.dialogs;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import app.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

public class VersionUtils {

    /**
     * The order is reversed: the higher version returns -1. Sorting with this comparator therefore
     * puts the newest version first. For example, "v2.1" against "2.0.9" gives -1.
     */
    public static final Comparator<String> VERSION_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            lhs = lhs.replaceFirst("^[^0-9]+", "");
            rhs = rhs.replaceFirst("^[^0-9]+", "");

            int lv[] = parseVersionParts(lhs);
            int rv[] = parseVersionParts(rhs);

            int minLen = Math.min(lv.length, rv.length);

            for (int i = 0; i < minLen; i++) {
                if (lv[i] > rv[i]) {
                    return -1;
                }
                if (lv[i] < rv[i]) {
                    return 1;
                }
            }

            return 0;
        }
    };

    public static int compareVersions(String lhs, String rhs) {

        // A null on either side is logged and treated as equal, returning 0 instead of throwing.
        if (lhs == null || rhs == null) {
            Log.e("e.a.x.i", LogUtils.builder("problem with version compare? LHS: ").append((lhs == null)).append(" rhs ").append((rhs == null)).toString());
            return 0;
        }

        return VERSION_COMPARATOR.compare(lhs, rhs);
    }

    /**
     * The affix characters are put inside a regex character class, so characters such as ']' or
     * '\\' change the pattern. Leading runs are removed first, then trailing runs. For example,
     * affixes "v-" turn "v1.2-" into "1.2".
     */
    public static String trimAffixes(String versionString, String affixes) {
        String endCharRemove = LogUtils.buildPattern("[", affixes, "]+$");
        String startCharRemove = LogUtils.buildPattern("^[", affixes, "]+");

        return versionString.replaceFirst(startCharRemove, "").replaceFirst(endCharRemove, "");
    }

    public static String trimTrailing(String str, String chars) {
        // For example, "1.2.0." with chars "." gives "1.2.0". Only the trailing run is removed.
        String replacePattern = "[" + chars + "]+" + '$';
        return str.replaceFirst(replacePattern, "");
    }

    /**
     * Accumulates the decimal digits of up to four dot-separated parts. A fifth part is ignored,
     * and parsing stops at the first character that is neither a digit nor a dot. For example,
     * "2.10.3" gives [2,10,3,0], "1.2b7" gives [1,2,0,0] and "1.2.3.4.5" gives [1,2,3,4]. Very
     * long digit runs overflow int without any check.
     */
    public static int[] parseVersionParts(String version) {

        int parts[] = {0, 0, 0, 0};
        char c;
        int part = 0;

        for (int i = 0; i < version.length(); i++) {
            c = version.charAt(i);

            if (c >= '0' && c <= '9') {
                parts[part] *= 10;
                parts[part] += Character.getNumericValue(c);

            } else if (c == '.') {
                part += 1;

                if (part >= parts.length) {
                    // stop at the maximum number of parts
                    return parts;
                }
            } else {
                // whatever we hit isn't a number or a period; return what we have
                // all non-numerals are considered equal during the version comparison
                return parts;
            }
        }

        return parts;
    }

    public static String readStream(InputStream in, String encoding) {
        // The "\\A" delimiter matches only at the start of input, so the whole stream comes back
        // as one token. An empty stream gives "".
        Scanner s = new Scanner(in).useDelimiter("\\A");
        String streamString;

        if (s.hasNext()) {
            streamString = s.next();

        } else {
            streamString = "";
        }

        try {
            in.close();
            // Encoding names containing "utf" are left alone. For others, the string is turned
            // back into bytes with the platform default charset and decoded with the given
            // encoding. An unsupported encoding name throws UnsupportedEncodingException, which is
            // an IOException and is logged like a failed close.
            if (!TextUtils.isEmpty(encoding) && !encoding.toLowerCase(Locale.ENGLISH).contains("utf")) {
                byte[] bytes = streamString.getBytes();
                streamString = new String(bytes, 0, bytes.length, encoding);
            }
        } catch (IOException e) {
            Log.e("i", "issue converting web stream");
        }

        return streamString;
    }

    public static String getUsableTitle(WebView webView) {
        String webTitle = webView.getTitle();

        if (!TextUtils.isEmpty(webTitle)) {
            String lowCase = webTitle.toLowerCase(Locale.ENGLISH);

            // The "error" check ignores case and matches anywhere in the title. The prefix checks
            // are case-sensitive and catch titles where the WebView shows a URL instead of a real
            // title.
            if (lowCase.contains("error")
                    || webTitle.startsWith("http")
                    || webTitle.startsWith("about:blank")
                    || webTitle.startsWith("data:text")) {
                webTitle = "";
            }
        }

        // Never returns null: a null, empty or rejected title becomes "".
        return TextUtils.isEmpty(webTitle) ? "" : webTitle;
    }
}
