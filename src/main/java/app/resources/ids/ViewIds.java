/*
 * Maps 262 names to distinct int constants whose values rise with every declaration, from
 * 2131230726 to 2131231017. The names follow code-point order, where uppercase letters sort before
 * '_' and '_' sorts before lowercase. Each field is static final with a literal initializer, so it
 * is a constant variable: javac copies the number into every class whose source refers to it, and
 * a changed value reaches those classes only when they are recompiled. Because they are constant
 * expressions, the fields can serve as switch case labels, and no value repeats one in MenuIds or
 * RawIds, so one switch may mix all three classes.
 */
package app.resources.ids;

/**
 * Final, so it cannot be subclassed, and it declares no instance state, so all use goes through
 * the static fields.
 */
public final class ViewIds {
    /**
     * The lowest value in the class; every later constant is larger, so a number below 2131230726
     * or above 2131231017 is none of these fields.
     */
    public static final int accessibility_action_clickable_span = 2131230726;
    /**
     * The 32 custom-action constants take the contiguous values 2131230727 to 2131230758, but in
     * string order of their suffixes, not numeric order. For example,
     * accessibility_custom_action_0 + 2 gives 2131230729, which is accessibility_custom_action_10,
     * while _2 is 2131230739. Code that maps an index n to one of these has to pick the field by
     * name or through a table, not by adding n to the _0 value.
     */
    public static final int accessibility_custom_action_0 = 2131230727;
    public static final int accessibility_custom_action_1 = 2131230728;
    public static final int accessibility_custom_action_10 = 2131230729;
    public static final int accessibility_custom_action_11 = 2131230730;
    public static final int accessibility_custom_action_12 = 2131230731;
    public static final int accessibility_custom_action_13 = 2131230732;
    public static final int accessibility_custom_action_14 = 2131230733;
    public static final int accessibility_custom_action_15 = 2131230734;
    public static final int accessibility_custom_action_16 = 2131230735;
    public static final int accessibility_custom_action_17 = 2131230736;
    public static final int accessibility_custom_action_18 = 2131230737;
    public static final int accessibility_custom_action_19 = 2131230738;
    /**
     * Follows _19 and precedes _20 because the names are compared character by character; _3 is
     * then 2131230750, eleven above _2.
     */
    public static final int accessibility_custom_action_2 = 2131230739;
    public static final int accessibility_custom_action_20 = 2131230740;
    public static final int accessibility_custom_action_21 = 2131230741;
    public static final int accessibility_custom_action_22 = 2131230742;
    public static final int accessibility_custom_action_23 = 2131230743;
    public static final int accessibility_custom_action_24 = 2131230744;
    public static final int accessibility_custom_action_25 = 2131230745;
    public static final int accessibility_custom_action_26 = 2131230746;
    public static final int accessibility_custom_action_27 = 2131230747;
    public static final int accessibility_custom_action_28 = 2131230748;
    public static final int accessibility_custom_action_29 = 2131230749;
    public static final int accessibility_custom_action_3 = 2131230750;
    public static final int accessibility_custom_action_30 = 2131230751;
    public static final int accessibility_custom_action_31 = 2131230752;
    /**
     * From _4 on, the single-digit suffixes are consecutive, _4 at 2131230753 through _9 at
     * 2131230758, because no two-digit suffix sorts between them.
     */
    public static final int accessibility_custom_action_4 = 2131230753;
    public static final int accessibility_custom_action_5 = 2131230754;
    public static final int accessibility_custom_action_6 = 2131230755;
    public static final int accessibility_custom_action_7 = 2131230756;
    public static final int accessibility_custom_action_8 = 2131230757;
    public static final int accessibility_custom_action_9 = 2131230758;
    /**
     * Sorts before action_bar because the digit '0' (48) precedes '_' (95) in code-point order.
     */
    public static final int action0 = 2131230759;
    /**
     * A name that is a prefix of another sorts first, so action_bar leads the action_bar_ group,
     * which spans 2131230760 to 2131230766 without a skip.
     */
    public static final int action_bar = 2131230760;
    public static final int action_bar_activity_content = 2131230761;
    public static final int action_bar_container = 2131230762;
    public static final int action_bar_root = 2131230763;
    public static final int action_bar_spinner = 2131230764;
    public static final int action_bar_subtitle = 2131230765;
    public static final int action_bar_title = 2131230766;
    public static final int action_container = 2131230767;
    public static final int action_context_bar = 2131230768;
    public static final int action_divider = 2131230769;
    public static final int action_image = 2131230770;
    public static final int action_menu_divider = 2131230771;
    public static final int action_menu_presenter = 2131230772;
    public static final int action_mode_bar = 2131230773;
    public static final int action_mode_bar_stub = 2131230774;
    public static final int action_mode_close_button = 2131230775;
    public static final int action_text = 2131230776;
    /**
     * Comes after every action_ name since '_' (95) precedes 's' (115).
     */
    public static final int actions = 2131230777;
    public static final int activity_chooser_view_content = 2131230778;
    public static final int add = 2131230779;
    public static final int adjust_height = 2131230780;
    public static final int adjust_width = 2131230781;
    public static final int alertTitle = 2131230782;
    /**
     * First skip in the numbering: alertTitle is 2131230782 and anchor 2131230785, so 2131230783
     * and 2131230784 name no field here, and no value can be found by adding 1 to its neighbour.
     */
    public static final int anchor = 2131230785;
    public static final int async = 2131230786;
    public static final int auto = 2131230787;
    public static final int basic_auth_password_text = 2131230788;
    public static final int basic_auth_username_text = 2131230789;
    public static final int big_picture = 2131230791;
    public static final int blocking = 2131230792;
    public static final int boringWebViewWV = 2131230793;
    public static final int bottom = 2131230794;
    public static final int bottomBarLoader = 2131230795;
    public static final int bottomBarLoaderText = 2131230796;
    public static final int bottomBarLoadingContainer = 2131230797;
    public static final int bottomBarRefreshButton = 2131230798;
    /**
     * The five browser_actions_ constants are consecutive, 2131230799 to 2131230803.
     * browser_actions_menu_item_text precedes browser_actions_menu_items because '_' (95) sorts
     * before 's' (115).
     */
    public static final int browser_actions_header_text = 2131230799;
    public static final int browser_actions_menu_item_icon = 2131230800;
    public static final int browser_actions_menu_item_text = 2131230801;
    public static final int browser_actions_menu_items = 2131230802;
    public static final int browser_actions_menu_view = 2131230803;
    public static final int busyBox = 2131230804;
    public static final int buttonPanel = 2131230805;
    public static final int cancel_action = 2131230806;
    public static final int center = 2131230807;
    /**
     * center is 2131230807, checkbox 2131230811 and container 2131230816, so three numbers go
     * unassigned before each of checkbox and container.
     */
    public static final int checkbox = 2131230811;
    public static final int chronometer = 2131230812;
    public static final int container = 2131230816;
    /**
     * These three names show the ordering rule: 'P' (80) sorts before '_' (95), so contentPanel at
     * 2131230818 lies between content at 2131230817 and content_frame at 2131230819.
     */
    public static final int content = 2131230817;
    public static final int contentPanel = 2131230818;
    public static final int content_frame = 2131230819;
    public static final int coordinator = 2131230820;
    public static final int custom = 2131230821;
    public static final int customPanel = 2131230822;
    public static final int customViewContainer = 2131230823;
    public static final int dark = 2131230824;
    public static final int dataBinding = 2131230825;
    public static final int decor_content_parent = 2131230826;
    public static final int default_activity_button = 2131230827;
    public static final int design_bottom_sheet = 2131230828;
    public static final int design_menu_item_action_area = 2131230829;
    public static final int design_menu_item_action_area_stub = 2131230830;
    public static final int design_menu_item_text = 2131230831;
    public static final int design_navigation_view = 2131230832;
    public static final int dialog_button = 2131230833;
    public static final int dlg_choices = 2131230835;
    public static final int drawer_layout = 2131230836;
    public static final int edit_query = 2131230837;
    public static final int end = 2131230838;
    public static final int end_padder = 2131230839;
    /**
     * end_padder at 2131230839 to errorActivityDescriptionText at 2131230842 skips two numbers,
     * and errorActivityTitleText at 2131230844 to expand_activities_button at 2131230846 skips one
     * more.
     */
    public static final int errorActivityDescriptionText = 2131230842;
    public static final int errorActivityDescriptionWebView = 2131230843;
    public static final int errorActivityTitleText = 2131230844;
    public static final int expand_activities_button = 2131230846;
    public static final int expanded_menu = 2131230847;
    public static final int fill = 2131230848;
    /**
     * fill at 2131230848 to filled at 2131230851 skips two values. fin_body follows at 2131230852
     * because "fil" sorts before "fin", comparing 'l' (108) with 'n' (110).
     */
    public static final int filled = 2131230851;
    public static final int fin_body = 2131230852;
    public static final int fin_imageViewFingerprint = 2131230853;
    public static final int fin_textViewStatus = 2131230854;
    public static final int fixed = 2131230857;
    public static final int forever = 2131230858;
    public static final int fullScreenLoadingContainer = 2131230859;
    public static final int ghost_view = 2131230860;
    public static final int group_divider = 2131230861;
    public static final int home = 2131230862;
    public static final int icon = 2131230864;
    public static final int icon_group = 2131230865;
    public static final int icon_only = 2131230866;
    public static final int image = 2131230868;
    public static final int info = 2131230869;
    public static final int italic = 2131230870;
    public static final int item_touch_helper_previous_elevation = 2131230871;
    public static final int labeled = 2131230872;
    public static final int largeLabel = 2131230873;
    public static final int left = 2131230874;
    public static final int left_drawer = 2131230875;
    public static final int left_drawer_empty = 2131230876;
    public static final int left_drawer_list = 2131230877;
    public static final int light = 2131230878;
    public static final int line1 = 2131230879;
    public static final int line3 = 2131230880;
    /**
     * listMode precedes list_item because 'M' (77) sorts before '_' (95); the same rule places
     * loginLoader before login_bottomBarLoader.
     */
    public static final int listMode = 2131230881;
    public static final int list_item = 2131230882;
    public static final int loginLoader = 2131230883;
    public static final int login_bottomBarLoader = 2131230884;
    public static final int login_wview = 2131230885;
    public static final int masked = 2131230886;
    public static final int media_actions = 2131230887;
    public static final int menu_profile = 2131230888;
    public static final int message = 2131230889;
    public static final int mini = 2131230891;
    public static final int mtrl_child_content_container = 2131230892;
    public static final int mtrl_internal_children_alpha_tag = 2131230893;
    public static final int multiply = 2131230894;
    /**
     * navMenuTextContainer sorts before navigation_header_container, and both sort before
     * navmenuItemIcon, since 'M' (77) precedes 'i' (105) and 'i' precedes 'm' (109). Names that
     * differ only in letter case can therefore end up apart.
     */
    public static final int navMenuTextContainer = 2131230895;
    public static final int navigation_header_container = 2131230896;
    public static final int navmenuItemIcon = 2131230897;
    public static final int navmenuItemSubtitle = 2131230898;
    public static final int navmenuItemTitle = 2131230899;
    public static final int navmenu_search_view = 2131230900;
    public static final int navmenu_searchview_id = 2131230901;
    public static final int none = 2131230903;
    public static final int normal = 2131230904;
    public static final int notification_background = 2131230905;
    public static final int notification_main_column = 2131230906;
    public static final int notification_main_column_container = 2131230907;
    public static final int onAttachStateChangeListener = 2131230908;
    public static final int onDateChanged = 2131230909;
    public static final int outline = 2131230910;
    public static final int parallax = 2131230911;
    public static final int parentPanel = 2131230912;
    public static final int parent_matrix = 2131230913;
    public static final int pin = 2131230914;
    public static final int progress_circular = 2131230915;
    public static final int progress_horizontal = 2131230916;
    public static final int pullToRefreshContainer = 2131230917;
    public static final int radio = 2131230918;
    public static final int right = 2131230919;
    public static final int right_icon = 2131230920;
    public static final int right_side = 2131230921;
    public static final int save_image_matrix = 2131230922;
    public static final int save_non_transition_alpha = 2131230923;
    public static final int save_scale_type = 2131230924;
    public static final int screen = 2131230925;
    /**
     * screen at 2131230925 to scrollIndicatorDown at 2131230927 skips one value. The scroll names
     * then run scrollIndicatorDown, scrollIndicatorUp, scrollView, scrollable because 'I' (73) <
     * 'V' (86) < 'a' (97).
     */
    public static final int scrollIndicatorDown = 2131230927;
    public static final int scrollIndicatorUp = 2131230928;
    public static final int scrollView = 2131230929;
    public static final int scrollable = 2131230930;
    public static final int search_badge = 2131230931;
    public static final int search_bar = 2131230932;
    public static final int search_button = 2131230933;
    public static final int search_close_btn = 2131230934;
    public static final int search_edit_frame = 2131230935;
    public static final int search_go_btn = 2131230936;
    public static final int search_mag_icon = 2131230937;
    public static final int search_plate = 2131230938;
    public static final int search_src_text = 2131230939;
    public static final int search_voice_btn = 2131230940;
    public static final int select_dialog_listview = 2131230941;
    public static final int selected = 2131230942;
    public static final int shortcut = 2131230943;
    /**
     * shortcut is 2131230943 and smallLabel 2131230947, a skip of three unassigned numbers, the
     * same width as center to checkbox and chronometer to container.
     */
    public static final int smallLabel = 2131230947;
    /**
     * snack_Container and snack_LoaderText come before snack_busyBox because uppercase precedes
     * lowercase, and all three come before snackbar_action because '_' (95) precedes 'b' (98).
     */
    public static final int snack_Container = 2131230948;
    public static final int snack_LoaderText = 2131230949;
    public static final int snack_busyBox = 2131230950;
    public static final int snackbar_action = 2131230951;
    public static final int snackbar_text = 2131230952;
    public static final int spacer = 2131230955;
    public static final int splashBackground = 2131230956;
    public static final int splashBusyBox = 2131230957;
    public static final int splashLogo = 2131230958;
    public static final int splashTextView = 2131230959;
    public static final int split_action_bar = 2131230960;
    public static final int src_atop = 2131230961;
    public static final int src_in = 2131230962;
    public static final int src_over = 2131230963;
    public static final int standard = 2131230964;
    public static final int start = 2131230965;
    public static final int status_bar_latest_event_content = 2131230966;
    public static final int stretch = 2131230967;
    public static final int submenuarrow = 2131230968;
    public static final int submit_area = 2131230969;
    public static final int tabMode = 2131230970;
    /**
     * The tag_ constants run consecutively from 2131230971 to 2131230978, ordered by the text
     * after tag_. tag_unhandled_key_event_manager precedes tag_unhandled_key_listeners because 'e'
     * (101) sorts before 'l' (108).
     */
    public static final int tag_accessibility_actions = 2131230971;
    public static final int tag_accessibility_clickable_spans = 2131230972;
    public static final int tag_accessibility_heading = 2131230973;
    public static final int tag_accessibility_pane_title = 2131230974;
    public static final int tag_screen_reader_focusable = 2131230975;
    public static final int tag_transition_group = 2131230976;
    public static final int tag_unhandled_key_event_manager = 2131230977;
    public static final int tag_unhandled_key_listeners = 2131230978;
    public static final int text = 2131230979;
    /**
     * The order text, text2, textSpacerNoButtons, textWatcher, text_input_password_toggle,
     * textinput_counter follows from '2' (50) < 'S' (83) < 'W' (87) < '_' (95) < 'i' (105).
     * textWatcher at 2131230984 sits one past a skipped number.
     */
    public static final int text2 = 2131230980;
    public static final int textSpacerNoButtons = 2131230981;
    public static final int textSpacerNoTitle = 2131230982;
    public static final int textWatcher = 2131230984;
    public static final int text_input_password_toggle = 2131230985;
    public static final int textinput_counter = 2131230986;
    public static final int textinput_error = 2131230987;
    public static final int textinput_helper_text = 2131230988;
    public static final int time = 2131230989;
    public static final int title = 2131230990;
    public static final int titleDividerNoCustom = 2131230991;
    public static final int title_template = 2131230992;
    public static final int toolbar = 2131230993;
    public static final int top = 2131230994;
    public static final int topPanel = 2131230995;
    public static final int touch_outside = 2131230996;
    /**
     * The five transition_ constants take 2131230997 to 2131231001 with no skip, and
     * transition_scene_layoutid_cache comes before transition_transform because 's' precedes 't'.
     */
    public static final int transition_current_scene = 2131230997;
    public static final int transition_layout_save = 2131230998;
    public static final int transition_position = 2131230999;
    public static final int transition_scene_layoutid_cache = 2131231000;
    public static final int transition_transform = 2131231001;
    public static final int uniform = 2131231002;
    public static final int unlabeled = 2131231003;
    public static final int up = 2131231004;
    /**
     * urla_WebView precedes urla_action_back because 'W' (87) sorts before 'a' (97); the urla_
     * constants run consecutively from 2131231005 to 2131231011.
     */
    public static final int urla_WebView = 2131231005;
    public static final int urla_action_back = 2131231006;
    public static final int urla_action_external = 2131231007;
    public static final int urla_action_forward = 2131231008;
    public static final int urla_action_refresh = 2131231009;
    public static final int urla_bottomBarLoader = 2131231010;
    public static final int urla_bottomMenu = 2131231011;
    /**
     * Skips one number after urla_bottomMenu, going from 2131231011 to 2131231013.
     */
    public static final int view_offset_helper = 2131231013;
    public static final int visible = 2131231014;
    public static final int wide = 2131231015;
    /**
     * The highest value, 2131231017, comes one skip above wide at 2131231015. The 262 fields span
     * 292 numbers, so 30 numbers inside that range name no field.
     */
    public static final int wrap_content = 2131231017;
}
