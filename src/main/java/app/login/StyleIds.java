package app.login;

import app.R;

/** Style resource ids. */
public final class StyleIds {
    /**
     * The app theme's style id, under its R name.
     */
    public static final int AppTheme = R.style.AppTheme;
}
