package app.core;

/**
 * Holds constant strings, which compile into each caller.
 */
public final class Constants {
    /** The login return that comes back by deep link when no custom tab is used. */
    public static final String PLAIN_URL_NO_TABS = "kurogo://auth";
}
