/*
 * Maps each named string entry to a fixed int, so code can refer to a piece of text by number
 * instead of by its words. The class holds only static final int fields, 174 of them, with no
 * methods, constructor logic or mutable state, so reading a field is its whole interface. A caller
 * hands the number to whatever lookup turns it into text. Values climb by one from 2131689472,
 * except that no field holds 2131689594, which moves every entry from
 * hide_bottom_view_on_scroll_behavior onward up by one.
 */
package app.resources.ids;

/**
 * Holds one int identifier per named string entry. Each value is a compile-time constant, so Java
 * copies it into every class that reads it; changing a number here does not reach callers until
 * they are recompiled too. Names are sorted in ASCII order and values rise along that order;
 * res/values/public.xml keeps the strings the code uses at these numbers.
 */
public final class StringIds {
    /**
     * The first and lowest value, the base of the run. The next name is one higher
     * (abc_action_bar_up_description is 2131689473), so up to google_play_services_update_required
     * a field's value is the base plus its zero-based position. For example, abc_capital_off is
     * seventh, position 6, so 2131689472 + 6 = 2131689478.
     */
    public static final int abc_action_bar_home_description = 2131689472;
    public static final int abc_action_bar_up_description = 2131689473;
    public static final int abc_action_menu_overflow_description = 2131689474;
    public static final int abc_action_mode_done = 2131689475;
    public static final int abc_activity_chooser_view_see_all = 2131689476;
    /**
     * In ASCII the underscore (95) sorts before the letter c (99), so
     * abc_activity_chooser_view_see_all comes first. A sort that ignored underscores or case would
     * swap these two names and break the rule that values rise with name order.
     */
    public static final int abc_activitychooserview_choose_application = 2131689477;
    public static final int abc_capital_off = 2131689478;
    public static final int abc_capital_on = 2131689479;
    /**
     * Twelve abc_font_family_* entries follow, from 2131689480 to 2131689491, one per consecutive
     * number. Each is a separate id, so one cannot be derived from another by name.
     */
    public static final int abc_font_family_body_1_material = 2131689480;
    public static final int abc_font_family_body_2_material = 2131689481;
    public static final int abc_font_family_button_material = 2131689482;
    public static final int abc_font_family_caption_material = 2131689483;
    public static final int abc_font_family_display_1_material = 2131689484;
    public static final int abc_font_family_display_2_material = 2131689485;
    public static final int abc_font_family_display_3_material = 2131689486;
    public static final int abc_font_family_display_4_material = 2131689487;
    public static final int abc_font_family_headline_material = 2131689488;
    public static final int abc_font_family_menu_material = 2131689489;
    public static final int abc_font_family_subhead_material = 2131689490;
    public static final int abc_font_family_title_material = 2131689491;
    /**
     * Nine abc_menu_*_shortcut_label entries run from 2131689492 to 2131689500.
     * abc_prepend_shortcut_label follows them only because p sorts after m, not because it belongs
     * to the same run.
     */
    public static final int abc_menu_alt_shortcut_label = 2131689492;
    public static final int abc_menu_ctrl_shortcut_label = 2131689493;
    public static final int abc_menu_delete_shortcut_label = 2131689494;
    public static final int abc_menu_enter_shortcut_label = 2131689495;
    public static final int abc_menu_function_shortcut_label = 2131689496;
    public static final int abc_menu_meta_shortcut_label = 2131689497;
    public static final int abc_menu_shift_shortcut_label = 2131689498;
    public static final int abc_menu_space_shortcut_label = 2131689499;
    public static final int abc_menu_sym_shortcut_label = 2131689500;
    public static final int abc_prepend_shortcut_label = 2131689501;
    public static final int abc_search_hint = 2131689502;
    public static final int abc_searchview_description_clear = 2131689503;
    public static final int abc_searchview_description_query = 2131689504;
    public static final int abc_searchview_description_search = 2131689505;
    public static final int abc_searchview_description_submit = 2131689506;
    public static final int abc_searchview_description_voice = 2131689507;
    public static final int abc_shareactionprovider_share_with = 2131689508;
    public static final int abc_shareactionprovider_share_with_application = 2131689509;
    public static final int abc_toolbar_collapse_description = 2131689510;
    public static final int app_name = 2131689511;
    public static final int appbar_scrolling_view_behavior = 2131689512;
    /**
     * append_credentials sorts after appbar_scrolling_view_behavior because b (98) precedes e
     * (101) at the fourth character. Both follow app_name, since the shorter name is a prefix of
     * the longer ones.
     */
    public static final int append_credentials = 2131689513;
    public static final int bottom_sheet_behavior = 2131689514;
    public static final int browser_back = 2131689515;
    public static final int browser_forward = 2131689516;
    public static final int btn_continue = 2131689517;
    public static final int camera_disabled_body = 2131689518;
    public static final int camera_intro = 2131689519;
    public static final int camera_perm = 2131689520;
    public static final int camera_perm_body = 2131689521;
    public static final int camera_title = 2131689522;
    public static final int channel_name = 2131689523;
    public static final int character_counter_content_description = 2131689524;
    public static final int character_counter_pattern = 2131689525;
    public static final int close_drawer = 2131689526;
    /**
     * Fifteen common_google_play_services_* entries, 2131689527 to 2131689541, fall between
     * close_drawer and common_loading because common_g sorts before common_l. Adding a name inside
     * this run would shift every later value.
     */
    public static final int common_google_play_services_enable_button = 2131689527;
    public static final int common_google_play_services_enable_text = 2131689528;
    public static final int common_google_play_services_enable_title = 2131689529;
    public static final int common_google_play_services_install_button = 2131689530;
    public static final int common_google_play_services_install_text = 2131689531;
    public static final int common_google_play_services_install_title = 2131689532;
    public static final int common_google_play_services_notification_channel_name = 2131689533;
    public static final int common_google_play_services_notification_ticker = 2131689534;
    public static final int common_google_play_services_unknown_issue = 2131689535;
    public static final int common_google_play_services_unsupported_text = 2131689536;
    public static final int common_google_play_services_update_button = 2131689537;
    public static final int common_google_play_services_update_text = 2131689538;
    public static final int common_google_play_services_update_title = 2131689539;
    public static final int common_google_play_services_updating_text = 2131689540;
    public static final int common_google_play_services_wear_update_text = 2131689541;
    public static final int common_loading = 2131689542;
    public static final int common_open_on_phone = 2131689543;
    public static final int common_retry = 2131689544;
    public static final int common_settings = 2131689545;
    public static final int common_signin_button_text = 2131689546;
    public static final int common_signin_button_text_long = 2131689547;
    public static final int common_updating = 2131689548;
    public static final int confirm_credential_msg = 2131689549;
    public static final int content_loading_indicator = 2131689550;
    public static final int content_refresh_button = 2131689551;
    public static final int credentials = 2131689552;
    public static final int dialog_choose_application = 2131689553;
    /**
     * Where an error has a _detail entry, that entry is always exactly one above its base, because
     * the suffix sorts directly after the base name. error_location_disabled,
     * error_too_many_redirects and error_webbridge have no _detail partner, and
     * error_site_switch_failed pairs with _description instead. So a detail id cannot be computed
     * as base + 1 for every error.
     */
    public static final int error_bad_address = 2131689554;
    public static final int error_bad_address_detail = 2131689555;
    public static final int error_connection_not_established = 2131689556;
    public static final int error_connection_not_established_detail = 2131689557;
    public static final int error_json_parse = 2131689558;
    public static final int error_json_parse_detail = 2131689559;
    public static final int error_location_disabled = 2131689560;
    public static final int error_location_timeout = 2131689561;
    public static final int error_location_timeout_detail = 2131689562;
    public static final int error_not_connected = 2131689563;
    public static final int error_not_connected_detail = 2131689564;
    public static final int error_server_not_kurogo = 2131689565;
    public static final int error_server_not_kurogo_detail = 2131689566;
    public static final int error_server_not_supported = 2131689567;
    public static final int error_server_not_supported_detail = 2131689568;
    public static final int error_site_switch_failed = 2131689569;
    public static final int error_site_switch_failed_description = 2131689570;
    public static final int error_too_many_redirects = 2131689571;
    public static final int error_unsupported_bridge = 2131689572;
    public static final int error_unsupported_bridge_detail = 2131689573;
    public static final int error_webbridge = 2131689574;
    public static final int fab_transformation_scrim_behavior = 2131689575;
    public static final int fab_transformation_sheet_behavior = 2131689576;
    public static final int fcm_fallback_notification_channel_label = 2131689577;
    public static final int feature_disabled_body = 2131689578;
    public static final int file_chooser_upload_image = 2131689579;
    public static final int fingerprint_auth_failed = 2131689580;
    public static final int fingerprint_auth_success = 2131689581;
    /**
     * fingerprint_opt_in_title (2131689582) and fingerprint_optin_title (2131689583) are distinct
     * entries with different numbers. The underscore (95) sorts before i (105), which fixes their
     * order. Code must use the exact name it means.
     */
    public static final int fingerprint_opt_in_title = 2131689582;
    public static final int fingerprint_optin_title = 2131689583;
    /**
     * The fprint_* entries come after every fingerprint_* entry because the second characters
     * compare as p versus i. The two families do not interleave.
     */
    public static final int fprint_body = 2131689584;
    public static final int fprint_optin_prompt = 2131689585;
    public static final int fprint_prompt = 2131689586;
    public static final int generic_error_description = 2131689587;
    public static final int generic_error_page_title = 2131689588;
    public static final int generic_error_title = 2131689589;
    public static final int google_play_services_button_ignore = 2131689590;
    public static final int google_play_services_disabled = 2131689591;
    public static final int google_play_services_missing = 2131689592;
    public static final int google_play_services_update_required = 2131689593;
    /**
     * No field holds 2131689594. google_play_services_update_required ends the first run at
     * 2131689593, and this entry opens a second run at 2131689595. From here on a value is the
     * base plus the position plus one. For example, yes is at position 173, so 2131689472 + 173 +
     * 1 = 2131689646.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131689595;
    public static final int http_error_bad_request = 2131689596;
    public static final int http_error_internal_server_error = 2131689597;
    public static final int http_error_server_gone = 2131689598;
    public static final int location_perm_body = 2131689599;
    public static final int location_perm_rqrd_body = 2131689600;
    public static final int location_perm_rqrd_body_no_retry = 2131689601;
    public static final int location_services_rqrd_body = 2131689602;
    public static final int location_services_title = 2131689603;
    public static final int location_title = 2131689604;
    public static final int mtrl_chip_close_icon_content_description = 2131689605;
    public static final int new_message_from = 2131689606;
    public static final int no = 2131689607;
    public static final int open_drawer = 2131689608;
    public static final int open_external = 2131689609;
    public static final int open_menu = 2131689610;
    public static final int opt_body = 2131689611;
    public static final int opt_title = 2131689612;
    public static final int password_hint = 2131689613;
    public static final int password_toggle_content_description = 2131689614;
    /**
     * Four path_password_* entries, 2131689615 to 2131689618, follow
     * password_toggle_content_description because pat sorts after pas.
     */
    public static final int path_password_eye = 2131689615;
    public static final int path_password_eye_mask_strike_through = 2131689616;
    public static final int path_password_eye_mask_visible = 2131689617;
    public static final int path_password_strike_through = 2131689618;
    public static final int profile_menu = 2131689619;
    public static final int pwd = 2131689620;
    public static final int refresh = 2131689621;
    public static final int reload = 2131689622;
    public static final int search_menu_title = 2131689623;
    public static final int search_no_results = 2131689624;
    public static final int search_try_again = 2131689625;
    public static final int server_not_configured_title = 2131689626;
    public static final int share_dialog_title = 2131689627;
    public static final int showing_offline_content = 2131689628;
    public static final int splashscreen_location = 2131689629;
    public static final int splashscreen_logo_descriptor = 2131689630;
    public static final int status_bar_notification_info_overflow = 2131689631;
    public static final int toast_starting_download = 2131689632;
    public static final int unsupported_scheme_error_description = 2131689633;
    /**
     * ASCII puts capital letters (65–90) before lowercase, but the capital S here never decides
     * the order. updateScreen first differs from its neighbours at p versus n and r, so it sits
     * between unsupported_scheme_error_description and url_browser.
     */
    public static final int updateScreen = 2131689634;
    public static final int url_browser = 2131689635;
    public static final int url_cancel = 2131689636;
    public static final int url_copy = 2131689637;
    public static final int url_forward = 2131689638;
    public static final int url_open = 2131689639;
    public static final int url_refresh = 2131689640;
    public static final int use_pin = 2131689641;
    public static final int use_print = 2131689642;
    public static final int username_hint = 2131689643;
    public static final int web_bridge_add_contact = 2131689644;
    public static final int write_perm = 2131689645;
    /**
     * The last and highest value. A new name sorting after yes can take 2131689647 without
     * touching any other field. A name sorting earlier would force every later value to move,
     * unless it falls where 2131689594 is unused here.
     */
    public static final int yes = 2131689646;
}
