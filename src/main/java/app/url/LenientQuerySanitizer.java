package app.url;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query sanitizer with its own query parsing and unescaping.
 * A parameter without '=' is added with a null value.
 */

public class LenientQuerySanitizer extends UrlQuerySanitizer {

    /**
     * Only '+' and '%' trigger decoding; values without either are returned unchanged.
     */
    public static final Pattern ENCODED_CHARS_PATTERN = Pattern.compile("[+%]");

    /**
     * Parses the query into name-value pairs.
     * @param query the query portion of the url.
     */
    @Override
    public void parseQuery(String query) {
        // Entries from any earlier parse are discarded first.
        clear();

        // Empty segments such as those from "a&&b" are skipped.
        StringTokenizer tokenizer = new StringTokenizer(query, "&");
        while (tokenizer.hasMoreElements()) {
            String attributeValuePair = tokenizer.nextToken();
            if (attributeValuePair.length() > 0) {
                int assignmentPosition = attributeValuePair.indexOf('=');
                if (assignmentPosition < 0) {
                    // A bare name like "flag" is stored with a null value instead of an empty
                    // string.
                    addSanitizedEntry(unescape(attributeValuePair), null);
                } else {
                    // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
                    String name = attributeValuePair.substring(0, assignmentPosition);
                    String value = attributeValuePair.substring(assignmentPosition + 1);
                    parseEntry(name, value);
                }
            }
        }
    }

    @Override
    public String unescape(String value) {
        Matcher matcher = ENCODED_CHARS_PATTERN.matcher(value);
        if (!matcher.find()) {
            return value;
        }

        final int firstEncodedCharOffset = matcher.start();
        final int originalLength = value.length();
        StringBuilder valueBuilder = new StringBuilder(originalLength);
        // The text before the first encoded character is copied as is.
        valueBuilder.append(value.substring(0, firstEncodedCharOffset));

        int index;
        for (index = firstEncodedCharOffset; index < originalLength; index++) {
            char currentChar = value.charAt(index);
            if (currentChar == '+') {
                valueBuilder.append(' ');
            } else if (currentChar == '%') {
                // check if there are not enough characters to do unescape
                if (index + 2 >= originalLength) {
                    valueBuilder.append(currentChar);
                    continue;
                }

                char nextChar = value.charAt(index + 1);
                char nextNextChar = value.charAt(index + 2);

                // check if following with % are not valid hex digits
                if (!isHexDigit(nextChar) || !isHexDigit(nextNextChar)) {
                    valueBuilder.append(currentChar);
                    continue;
                }

                // A run of escapes is decoded together as UTF-8, e.g. "%41" gives 'A' and "%C3%A9"
                // one accented letter, as the URL is built again with UTF-8 escapes.
                int end = index;
                while (end + 2 < originalLength && value.charAt(end) == '%'
                        && isHexDigit(value.charAt(end + 1)) && isHexDigit(value.charAt(end + 2))) {
                    end += 3;
                }
                valueBuilder.append(Uri.decode(value.substring(index, end)));
                // take the extra chars
                index = end - 1;
            } else {
                valueBuilder.append(currentChar);
            }
        }

        return valueBuilder.toString();
    }
}
