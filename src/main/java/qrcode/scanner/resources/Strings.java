package qrcode.scanner.resources;

import app.R;

/** String resource ids of the QR scanner. */
public final class Strings {
    /**
     * The app's help text string id, reachable from the scanner package.
     */
    public static final int help_text = R.string.help_text;
}
