/*
 * Publishes named int constants for other classes to read, with no methods and no state beyond
 * static final values. Most fields are inline compile-time constants. Fifteen are blank finals
 * that the static initializer assigns, so only those are read from this class at run time. Each
 * name it shares with ViewIds, such as action_bar, my_toolbar and wrap_content, has the same value
 * there. Names such as activity_main and the picker, album and image fields appear only here.
 */
package app.picker;

/**
 * Final with only static fields. The implicit public constructor remains, but an instance holds
 * nothing.
 */
public final class PickerViewIds {

    /**
     * Inline constant that the compiler copies into each reader, so a changed value reaches
     * readers only after they are recompiled. This holds for every field initialized on its own
     * line.
     */
    public static final int action_bar = 2131296264;
    public static final int action_bar_activity_content = 2131296265;
    public static final int action_bar_container = 2131296266;
    public static final int action_bar_root = 2131296267;
    public static final int action_bar_spinner = 2131296268;
    public static final int action_bar_subtitle = 2131296269;
    public static final int action_bar_title = 2131296270;
    public static final int action_container = 2131296271;
    public static final int action_context_bar = 2131296272;
    public static final int action_divider = 2131296273;
    public static final int action_image = 2131296274;
    public static final int action_menu_divider = 2131296275;
    public static final int action_menu_presenter = 2131296276;
    public static final int action_mode_bar = 2131296277;
    public static final int action_mode_bar_stub = 2131296278;
    public static final int action_mode_close_button = 2131296279;
    public static final int action_text = 2131296280;
    public static final int actions = 2131296282;
    public static final int activity_chooser_view_content = 2131296283;
    /**
     * Present only here; ViewIds has no activity_main.
     */
    public static final int activity_main = 2131296285;
    public static final int add = 2131296289;
    public static final int alertTitle = 2131296297;
    public static final int async = 2131296310;
    public static final int blocking = 2131296324;
    public static final int bottom = 2131296325;

    public static final int buttonPanel = 2131296367;

    /**
     * Blank final with no initializer. The static block assigns it, and omitting or repeating that
     * assignment is a compile error.
     */
    public static final int camera_image_picker_view_pager;

    public static final int checkbox = 2131296395;
    public static final int chronometer = 2131296401;
    public static final int contentPanel = 2131296521;
    public static final int custom = 2131296529;
    public static final int customPanel = 2131296530;
    public static final int decor_content_parent = 2131296548;
    public static final int default_activity_button = 2131296550;

    /**
     * done_image_picker and done_image_picker_view_pager get 2131296574 and 2131296575 below;
     * ViewIds instead has a done field with 2131296573.
     */
    public static final int done_image_picker;

    public static final int done_image_picker_view_pager;

    public static final int edit_query = 2131296583;
    public static final int end = 2131296585;
    public static final int expand_activities_button = 2131296648;
    public static final int expanded_menu = 2131296650;
    public static final int forever = 2131296687;
    public static final int home = 2131296709;
    public static final int icon = 2131296716;
    public static final int icon_group = 2131296717;
    public static final int image = 2131296720;
    public static final int info = 2131296732;
    public static final int italic = 2131296740;
    public static final int item_touch_helper_previous_elevation = 2131296744;

    /**
     * iv and the three iv_* fields below are blank finals, so none of them may be used as a switch
     * case label.
     */
    public static final int iv;

    public static final int iv_album;

    public static final int iv_image;

    public static final int iv_image_selected;

    public static final int left = 2131296847;
    public static final int line1 = 2131296853;
    public static final int line3 = 2131296854;
    public static final int listMode = 2131296864;
    public static final int list_item = 2131296866;
    public static final int message = 2131296915;
    public static final int multiply = 2131296923;
    /**
     * Assigned 2131296926 below, matching ViewIds.my_toolbar, so code that tests a value against
     * either constant gets the same result.
     */
    public static final int my_toolbar;
    public static final int none = 2131296942;
    public static final int normal = 2131296943;
    public static final int notification_background = 2131296944;
    public static final int notification_main_column = 2131296947;
    public static final int notification_main_column_container = 2131296948;
    public static final int parentPanel = 2131296966;
    public static final int progress_circular = 2131297000;
    public static final int progress_horizontal = 2131297001;
    public static final int radio = 2131297004;
    public static final int right = 2131297056;
    public static final int right_icon = 2131297059;
    public static final int right_side = 2131297060;

    /**
     * rv_album and rv_image are blank finals set in the static block.
     */
    public static final int rv_album;

    public static final int rv_image;

    public static final int screen = 2131297091;
    public static final int scrollIndicatorDown = 2131297093;
    public static final int scrollIndicatorUp = 2131297094;
    public static final int scrollView = 2131297095;
    public static final int search_badge = 2131297098;
    public static final int search_bar = 2131297099;
    public static final int search_button = 2131297100;
    public static final int search_close_btn = 2131297101;
    public static final int search_edit_frame = 2131297102;
    public static final int search_go_btn = 2131297104;
    public static final int search_mag_icon = 2131297105;
    public static final int search_plate = 2131297106;
    public static final int search_src_text = 2131297107;
    public static final int search_voice_btn = 2131297108;
    public static final int select_dialog_listview = 2131297111;
    public static final int shortcut = 2131297122;
    public static final int spacer = 2131297132;
    public static final int split_action_bar = 2131297135;
    public static final int src_atop = 2131297138;
    public static final int src_in = 2131297139;
    public static final int src_over = 2131297140;
    public static final int start = 2131297144;
    public static final int submenuarrow = 2131297167;
    public static final int submit_area = 2131297168;
    public static final int tabMode = 2131297195;
    public static final int tag_transition_group = 2131297198;
    public static final int text = 2131297210;
    public static final int text2 = 2131297212;

    public static final int textSpacerNoButtons = 2131297214;

    public static final int textSpacerNoTitle = 2131297215;

    public static final int time = 2131297225;
    public static final int title = 2131297227;

    public static final int titleDividerNoCustom = 2131297228;

    public static final int title_template = 2131297230;

    /**
     * Blank final assigned in the static block, like tv_album_name, tv_image_name, tv_no_image and
     * view_pager_image further down.
     */
    public static final int toggle_image_video;

    public static final int top = 2131297253;
    public static final int topPanel = 2131297254;

    public static final int tv_album_name;

    public static final int tv_image_name;

    public static final int tv_no_image;

    public static final int uniform = 2131297515;
    public static final int up = 2131297517;

    public static final int view_pager_image;

    public static final int wrap_content = 2131297569;

    static {
        // Runs once, when the class is initialized on the first read of any of the fifteen blank
        // finals. Reading an inline constant from another class does not trigger it. No assignment
        // reads another field, so the order of the fifteen lines does not matter.
        camera_image_picker_view_pager = 2131296372;
        done_image_picker = 2131296574;
        done_image_picker_view_pager = 2131296575;
        iv = 2131296745;
        iv_album = 2131296827;
        iv_image = 2131296834;
        iv_image_selected = 2131296835;
        my_toolbar = 2131296926;
        rv_album = 2131297077;
        rv_image = 2131297080;
        toggle_image_video = 2131297242;
        tv_album_name = 2131297493;
        tv_image_name = 2131297502;
        tv_no_image = 2131297504;
        view_pager_image = 2131297552;
    }
}
