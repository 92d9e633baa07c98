package app.resources.ids;

import app.R;

/** Colour resource ids. */
public final class ColorIds {
    /**
     * Each field is the R.color id of the same name, kept in name order. A new colour needs both
     * the resource and a field here.
     */
    public static final int bodyBackground = R.color.bodyBackground;
    public static final int boldBlack = R.color.boldBlack;
    public static final int defaultFullScreenLoaderBackgroundColor = R.color.defaultFullScreenLoaderBackgroundColor;
    public static final int defaultNavbarBackgroundColor = R.color.defaultNavbarBackgroundColor;
    public static final int defaultNavmenuBackgroundColor = R.color.defaultNavmenuBackgroundColor;
    public static final int defaultNavmenuBorderColor = R.color.defaultNavmenuBorderColor;
    public static final int defaultNavmenuLinkColor = R.color.defaultNavmenuLinkColor;
    public static final int defaultNavmenuLinkSelectedColor = R.color.defaultNavmenuLinkSelectedColor;
    public static final int defaultNavmenuSecondaryTextColor = R.color.defaultNavmenuSecondaryTextColor;
    public static final int defaultNavmenuTextColor = R.color.defaultNavmenuTextColor;
    public static final int success_color = R.color.success_color;
    public static final int warning_color = R.color.warning_color;
}
