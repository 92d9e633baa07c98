package app.core;

import app.R;

/** Drawable resource ids. */
public final class DrawableIds {
    /**
     * Each field is the R.drawable id of the same name.
     */
    public static final int bg_browser_btn = R.drawable.bg_browser_btn;
    public static final int bg_browser_btn_dk = R.drawable.bg_browser_btn_dk;
    public static final int ic_fingerprint_error = R.drawable.ic_fingerprint_error;
    public static final int ic_fingerprint_success = R.drawable.ic_fingerprint_success;
}
