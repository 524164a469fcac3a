/*
 * Publishes int constants for a set of names, with no methods or per-instance state. Most are
 * inline compile-time constants. The two cant_find_any_*_to_show fields and the two
 * menu_toggle_show_* fields are blank finals assigned in the static initializer.
 */
package app.picker;

public final class PickerStringResIds {

    public static final int abc_action_bar_home_description = 2131755044;
    public static final int abc_action_bar_up_description = 2131755045;
    public static final int abc_action_menu_overflow_description = 2131755046;
    public static final int abc_action_mode_done = 2131755047;
    public static final int abc_activity_chooser_view_see_all = 2131755048;
    public static final int abc_activitychooserview_choose_application = 2131755049;
    public static final int abc_capital_off = 2131755050;
    public static final int abc_capital_on = 2131755051;
    public static final int abc_font_family_body_1_material = 2131755052;
    public static final int abc_font_family_body_2_material = 2131755053;
    public static final int abc_font_family_button_material = 2131755054;
    public static final int abc_font_family_caption_material = 2131755055;
    public static final int abc_font_family_display_1_material = 2131755056;
    public static final int abc_font_family_display_2_material = 2131755057;
    public static final int abc_font_family_display_3_material = 2131755058;
    public static final int abc_font_family_display_4_material = 2131755059;
    public static final int abc_font_family_headline_material = 2131755060;
    public static final int abc_font_family_menu_material = 2131755061;
    public static final int abc_font_family_subhead_material = 2131755062;
    public static final int abc_font_family_title_material = 2131755063;
    public static final int abc_search_hint = 2131755074;
    public static final int abc_searchview_description_clear = 2131755075;
    public static final int abc_searchview_description_query = 2131755076;
    public static final int abc_searchview_description_search = 2131755077;
    public static final int abc_searchview_description_submit = 2131755078;
    public static final int abc_searchview_description_voice = 2131755079;
    public static final int abc_shareactionprovider_share_with = 2131755080;
    public static final int abc_shareactionprovider_share_with_application = 2131755081;
    public static final int abc_toolbar_collapse_description = 2131755082;
    public static final int app_name = 2131755108;

    /**
     * Blank final. The static block gives it 2131755118 and its video counterpart 2131755119, so
     * swapping those two assignments would exchange the values for every reader without any
     * compile error.
     */
    public static final int cant_find_any_image_to_show;

    public static final int cant_find_any_video_to_show;

    /**
     * menu_toggle_show_image and menu_toggle_show_video are set below. As blank finals they are
     * read through this class at run time and cannot be case labels.
     */
    public static final int menu_toggle_show_image;

    public static final int menu_toggle_show_video;
    /**
     * Inline again, as are all the fields after it.
     */
    public static final int no_compatible_app_found = 2131755271;
    public static final int search_menu_title = 2131755322;
    public static final int status_bar_notification_info_overflow = 2131755336;

    static {
        // Runs once at class initialization. Each of the four blank finals must be assigned
        // exactly once here for the class to compile.
        cant_find_any_image_to_show = 2131755118;
        cant_find_any_video_to_show = 2131755119;
        menu_toggle_show_image = 2131755264;
        menu_toggle_show_video = 2131755265;
    }
}
