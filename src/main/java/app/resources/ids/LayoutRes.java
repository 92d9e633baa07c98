package app.resources.ids;

import app.R;

/** Layout resource ids. */
public final class LayoutRes {
    /**
     * Each field is the R.layout id of the same name, in name order. DataBinderMapperImpl compares
     * four of them, so renaming those layouts changes which binding is found.
     */
    public static final int activity_error = R.layout.activity_error;
    public static final int activity_login = R.layout.activity_login;
    public static final int activity_module = R.layout.activity_module;
    public static final int basic_auth_form = R.layout.basic_auth_form;
    public static final int fragment_browser = R.layout.fragment_browser;
    public static final int fragment_browser_no_nav = R.layout.fragment_browser_no_nav;
    public static final int fragment_fingerprint = R.layout.fragment_fingerprint;
    public static final int fragment_kgo = R.layout.fragment_kgo;
    public static final int fragment_login = R.layout.fragment_login;
    public static final int fragment_simple_dialog = R.layout.fragment_simple_dialog;
    public static final int navmenu_item = R.layout.navmenu_item;
    public static final int navmenu_section_empty = R.layout.navmenu_section_empty;
    public static final int navmenu_section_heading = R.layout.navmenu_section_heading;
    public static final int snackbar_loader = R.layout.snackbar_loader;
    public static final int splash = R.layout.splash;
}
