/*
 * Builds the login return URI once, using the package name as the scheme.
 */
package app.core;

public class LoginCallback {
    public static final String loginReturnUri = AppPrefs.getAppPackage() + "://kgologin_return";
}
