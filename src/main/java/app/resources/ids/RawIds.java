/*
 * Four consecutive int constants, 2131623936 through 2131623939, assigned in alphabetical name
 * order.
 */
package app.resources.ids;

public final class RawIds {
    public static final int common_gestures = 2131623936;
    public static final int generic_error_wrapper = 2131623937;
    public static final int post_interceptor = 2131623938;
    public static final int server_gone = 2131623939;
}
