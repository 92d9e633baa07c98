/*
 * Holds the app's theme: colors as packed ARGB ints and sizes as plain ints, starting from
 * resource defaults and overwritten by applyStyles from a JSON styles object. applyStyles turns
 * CSS-like text into those ints through parseColor and parseDimension. Any value that is missing
 * or does not parse keeps what the field held before. Listeners sit weakly in one static list
 * shared by all instances: register adds a listener and calls it at once, and notifyListeners
 * later calls every live one on the main thread. applyStyles does not notify, so its changes reach
 * listeners only through notifyListeners.
 */
package app.site;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ids.ColorIds;

import app.util.LogUtils;

import welbemex.kurogo.application.KurogoApplication;

public class SiteTheme {

    public interface ThemeListener {
        void onSiteThemeUpdated();
    }
    /**
     * Holds weak references, so listeners are not kept alive by registration. Cleared references
     * are dropped at the next registration.
     */
    public static final ArrayList<WeakReference<ThemeListener>> listeners = new ArrayList<>();
    /**
     * Callbacks are posted to the main looper, so listeners run on the UI thread whichever thread
     * calls notifyListeners.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    // Navbar properties
    public int navbarBackgroundColor;
    /**
     * navbarTextColor, navbarTextSize and footerTextColor get no resource default, so they stay 0
     * until applyStyles sets them.
     */
    public int navbarTextColor;
    public int navbarTextSize;
    /**
     * Null until a style sets it, and while null isDarkStyle returns false.
     */
    public String navbarIconStyle;

    //  Navmenu properties
    public int navmenuBackgroundColor;
    public int navmenuBorderColor;
    public int navmenuLinkColor;
    public int navmenuLinkSelectedColor;
    public int navmenuListBackgroundColor;
    public int navmenuTextColor;
    public int navmenuSecondaryTextColor;
    public int footerTextColor;

    // Fullscreen loader properties
    public int fullscreenLoaderBackgroundColor;
    public int fullscreenLoaderForegroundColor;

    // Body properties
    public int bodyBackgroundColor;

    // Global props
    public int baseFontSize;
    public int standardPadding;

    public static void register(SiteTheme.ThemeListener instance){
        // WeakReference does not override equals, so the listener is looked for by what each
        // reference holds. A new registration calls the listener once right away.
        boolean registered = false;
        // Walking backwards lets remove(i) drop cleared references without skipping the entry that
        // slides into the gap.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            ThemeListener listener = listeners.get(i).get();
            if (listener == null) {
                listeners.remove(i);
            } else if (listener == instance) {
                registered = true;
            }
        }
        if (!registered) {
            listeners.add(new WeakReference<>(instance));
            instance.onSiteThemeUpdated();
        }
    }

    public SiteTheme() {
        Resources res = KurogoApplication.instance.getResources();

        navbarBackgroundColor = res.getColor(ColorIds.defaultNavbarBackgroundColor);
        navmenuBackgroundColor = res.getColor(ColorIds.defaultNavmenuBackgroundColor);
        navmenuBorderColor = res.getColor(ColorIds.defaultNavmenuBorderColor);
        navmenuLinkColor = res.getColor(ColorIds.defaultNavmenuLinkColor);
        navmenuLinkSelectedColor = res.getColor(ColorIds.defaultNavmenuLinkSelectedColor);
        // The list background starts from the same resource as the navmenu background.
        navmenuListBackgroundColor = res.getColor(ColorIds.defaultNavmenuBackgroundColor);
        navmenuTextColor = res.getColor(ColorIds.defaultNavmenuTextColor);
        navmenuSecondaryTextColor = res.getColor(ColorIds.defaultNavmenuSecondaryTextColor);

        fullscreenLoaderBackgroundColor = res.getColor(ColorIds.defaultFullScreenLoaderBackgroundColor);
        fullscreenLoaderForegroundColor = res.getColor(ColorIds.boldBlack);

        bodyBackgroundColor = res.getColor(ColorIds.bodyBackground);

        // 16 is also the base that percent and em sizes scale from until base_font_size is
        // applied.
        baseFontSize = 16;
        standardPadding = 12;
    }

    public void notifyListeners() {
        // Nothing is posted when the list is empty; cleared references are skipped here and
        // removed only by register.
        if (SiteTheme.listeners.size() > 0) {
            handler.post(new Runnable() {
                public void run() {
                    for (WeakReference<ThemeListener> wr : SiteTheme.listeners) {
                        ThemeListener listener = wr.get();
                        if (listener != null) {
                            listener.onSiteThemeUpdated();
                        }
                    }
                }
            });
        }
    }


    public void applyStyles(JsonNode styles) {

        // Only body_background_color is read from the nested styles object, and findValue takes
        // its first occurrence at any depth there; every other key is read from the top level of
        // the argument.
        JsonNode theme = styles.get("styles");
        if (theme != null && !theme.isNull()) {
            // Theme-specific properties can be nested inside each other
            JsonNode bgColor = theme.findValue("body_background_color");
            if (bgColor != null && !bgColor.isNull()) {
                bodyBackgroundColor = parseColor(bgColor.asText(), bodyBackgroundColor);
            }
        }

        JsonNode bgColor = styles.get("navbar_background_color");
        if (bgColor != null && !bgColor.isNull()) {
            navbarBackgroundColor = parseColor(bgColor.asText(), navbarBackgroundColor);
        }

        JsonNode txtColor = styles.get("navbar_text_color");
        if (txtColor != null && !txtColor.isNull()) {
            navbarTextColor = parseColor(txtColor.asText(), navbarTextColor);
        }

        JsonNode txtStyle = styles.get("navbar_icon_style");
        if (txtStyle != null && !txtStyle.isNull()) {
            navbarIconStyle = txtStyle.asText("light");
        }

        // -------------------------

        bgColor = styles.get("navmenu_background_color");
        if (bgColor != null && !bgColor.isNull()) {
            navmenuBackgroundColor = parseColor(bgColor.asText(), navmenuBackgroundColor);
        }

        bgColor = styles.get("navmenu_border_color");
        if (bgColor != null && !bgColor.isNull()) {
            navmenuBorderColor = parseColor(bgColor.asText(), navmenuBorderColor);
        }

        bgColor = styles.get("navmenu_footer_text_color");
        if (bgColor != null && !bgColor.isNull()) {
            footerTextColor = parseColor(bgColor.asText(), footerTextColor);
        }

        txtColor = styles.get("navmenu_link_color");
        if (txtColor != null && !txtColor.isNull()) {
            navmenuLinkColor = parseColor(txtColor.asText(), navmenuLinkColor);
        }

        txtColor = styles.get("navmenu_link_selected_color");
        if (txtColor != null && !txtColor.isNull()) {
            navmenuLinkSelectedColor = parseColor(txtColor.asText(), navmenuLinkSelectedColor);
        }

        bgColor = styles.get("navmenu_list_background_color");
        if (bgColor != null && !bgColor.isNull()) {
            navmenuListBackgroundColor = parseColor(bgColor.asText(), navmenuListBackgroundColor);
        }

        txtColor = styles.get("navmenu_text_color");
        if (txtColor != null && !txtColor.isNull()) {
            navmenuTextColor = parseColor(txtColor.asText(), navmenuTextColor);
        }

        txtColor = styles.get("navmenu_secondary_text_color");
        if (txtColor != null && !txtColor.isNull()) {
            navmenuSecondaryTextColor = parseColor(txtColor.asText(), navmenuSecondaryTextColor);
        }

        // ----------------

        bgColor = styles.get("fullscreen_loader_background_color");
        if (bgColor != null && !bgColor.isNull()) {
            fullscreenLoaderBackgroundColor = parseColor(bgColor.asText(), fullscreenLoaderBackgroundColor);
        }

        bgColor = styles.get("fullscreen_loader_foreground_color");
        if (bgColor != null && !bgColor.isNull()) {
            fullscreenLoaderForegroundColor = parseColor(bgColor.asText(), fullscreenLoaderForegroundColor);
        }

        // ----------------

        JsonNode value = styles.get("base_font_size");
        // base_font_size is parsed first, relative to its previous value, so the sizes below scale
        // from the new base. For example, 125% of 16 gives 20, and a standard_padding of 0.5em
        // then gives 10.
        if (value != null && !value.isNull()) {
            String valueString = value.asText();
            baseFontSize = parseDimension(valueString, baseFontSize, baseFontSize);
        }

        value = styles.get("standard_padding");
        if (value != null && !value.isNull()) {
            String valueString = value.asText();
            standardPadding = parseDimension(valueString, standardPadding, baseFontSize);
        }

        value = styles.get("navbar_text_size");
        if (value != null && !value.isNull()) {
            String valueString = value.asText();
            navbarTextSize = parseDimension(valueString, navbarTextSize, baseFontSize);
        }
    }

    /**
     * Reads the first number-and-unit pair anywhere in the text and converts it to an int,
     * truncating toward zero. With baseFontSize 16: 150% gives 24, 1.5em or 1.5rem gives 24, and
     * 13.7px or 13.7pt gives 13. Zero or negative numbers, unknown units, an empty string or a
     * bare number such as 12 keep the fallback. A bare number fails because a unit is required,
     * and a digit taken as the unit lands in the default case.
     */
    public static int parseDimension(String valueString, int fallback, int baseFontSize) {
        int value = fallback;
        if (valueString.length() > 0) {
            Pattern pattern = Pattern.compile("([\\d\\.\\-]+)(\\w+|%)");
            Matcher matcher = pattern.matcher(valueString);
            if (matcher.find()) {
                String floatVal = matcher.group(1);
                float valueFloat = Float.valueOf(floatVal);
                if (valueFloat > 0) {
                    String unit = matcher.group(2);
                    switch (unit) {
                        case "%":
                            value = (int) (baseFontSize * valueFloat / 100);
                            break;
                        case "pt":
                        case "px":
                            value = (int) valueFloat;
                            break;
                        case "rem":
                        case "em":
                            value = (int) (baseFontSize * valueFloat);
                            break;
                        default:
                            // Unknown unit keeps the fallback
                            break;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Reads 3, 4, 6 or 8 hex digits with an optional leading #, alpha first when present: RGB,
     * ARGB, RRGGBB or AARRGGBB. The result is packed as 0xAARRGGBB, so any alpha of 0x80 or more
     * makes it negative as an int. Input that fails the pattern, or throws while parsing, keeps
     * the fallback.
     */
    public static int parseColor(String hexColor, int fallback) {

        int value = fallback;
        // The character class is a union of A-F, a-f and 0-9, so it matches any hex digit.
        if (hexColor.length() > 0 && hexColor.matches("#?[[A-F][a-f][0-9]]{3,8}")) {

            // 00 through ff
            int alpha = 255;
            int bytes = 2;

            int red;
            int green;
            int blue;

            if (hexColor.charAt(0) == '#') {
                // Strip #
                hexColor = hexColor.substring(1);
            }
            // Detect short-hand syntax
            if (hexColor.length() < 6) {
                // Short-hand syntax #RGB
                // 0 through f
                bytes = 1;
                // 15 is full opacity in one digit; the expansion below turns it into 255.
                alpha = 15;
            }

            // Detect alpha inclusion
            try {
                // Example: 80FF0000 has eight digits, so 80 is alpha and FF0000 remains for the
                // colour.
                if (hexColor.length() == 4 || hexColor.length() == 8) {
                    String alphaStr = hexColor.substring(0, bytes);

                    alpha = Integer.parseInt(alphaStr, 16);

                    hexColor = hexColor.substring(bytes);
                }

                String redStr = hexColor.substring(0, bytes);
                red = Integer.parseInt(redStr, 16);

                String greenStr = hexColor.substring(1 * bytes, 2 * bytes);
                green = Integer.parseInt(greenStr, 16);

                String blueStr = hexColor.substring(2 * bytes, 3 * bytes);
                blue = Integer.parseInt(blueStr, 16);

                // Example: F80 gives alpha 0xF to 0xFF, red 0xF to 0xFF, green 0x8 to 0x88 and
                // blue 0x0 to 0x00, so the result is 0xFFFF8800.
                if (bytes == 1) {
                    // Expand single-digit values
                    alpha |= alpha << 4;
                    red |= red << 4;
                    green |= green << 4;
                    blue |= blue << 4;
                }

                // Shifting each channel in by 8 bits puts alpha in the top byte and blue in the
                // lowest; 80FF0000 yields 0x80FF0000.
                value = ((((alpha << 8) | red) << 8) | green) << 8 | blue;

            } catch (Exception e) {
                // Multiple opportunities for NumberFormatException and StringIndexOutOfBoundsException  :(
                LogUtils.logException(e, LogUtils.startMessage("Exception in parseHexColor: "));
            }
        }

        // value is assigned only after every channel has parsed, so any caught exception returns
        // the fallback.
        return value;
    }

    public boolean isDarkStyle() {
        if (navbarIconStyle != null) {
            // Lower-casing with the English locale keeps the comparison stable under locales with
            // special casing rules; any other value returns false.
            if (navbarIconStyle.toLowerCase(Locale.ENGLISH).equals("dark")) {
                return true;
            }
        }

        return false;
    }
}
