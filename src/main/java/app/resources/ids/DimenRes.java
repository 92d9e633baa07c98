package app.resources.ids;

import app.R;

/** Dimension resource ids. */
public final class DimenRes {
    /**
     * The R.dimen id of the same name.
     */
    public static final int navListItemTextHorizontalPadding = R.dimen.navListItemTextHorizontalPadding;
}
