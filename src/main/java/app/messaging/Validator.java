package app.messaging;

import java.util.regex.Pattern;

/**
 * Checks a push topic name: letters, digits and "-_.~%", 1 to 900 characters, optionally after
 * the "/topics/" prefix.
 */
public class Validator {
    public static final Pattern TOPIC_PATTERN = Pattern.compile("(/topics/)?[a-zA-Z0-9-_.~%]{1,900}");

    public boolean isValid(String topic) {
        // Null is invalid. matches() needs the whole string to fit, so 901 characters or a space
        // fail.
        return topic != null && TOPIC_PATTERN.matcher(topic).matches();
    }
}
