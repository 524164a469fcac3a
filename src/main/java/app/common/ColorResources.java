/*
 * Holds named int constants in a final class with no methods; the literal values rise with
 * declaration order and skip some numbers, such as the gap between abc_tint_switch_track and
 * accent_material_dark.
 */
package app.common;

/**
 * Every member is public static final int; all but gray are compile-time constants, which the
 * compiler copies into each class that uses them.
 */
public final class ColorResources {

  public static final int abc_background_cache_hint_selector_material_dark = 2131099788;

  public static final int abc_background_cache_hint_selector_material_light = 2131099789;

  public static final int abc_btn_colored_borderless_text_material = 2131099790;

  public static final int abc_btn_colored_text_material = 2131099791;

  public static final int abc_color_highlight_material = 2131099792;

  public static final int abc_hint_foreground_material_dark = 2131099793;

  public static final int abc_hint_foreground_material_light = 2131099794;

  public static final int abc_input_method_navigation_guard = 2131099795;

  public static final int abc_primary_text_disable_only_material_dark = 2131099796;

  public static final int abc_primary_text_disable_only_material_light = 2131099797;

  public static final int abc_primary_text_material_dark = 2131099798;

  public static final int abc_primary_text_material_light = 2131099799;

  public static final int abc_search_url_text = 2131099800;

  public static final int abc_search_url_text_normal = 2131099801;

  public static final int abc_search_url_text_pressed = 2131099802;

  public static final int abc_search_url_text_selected = 2131099803;

  public static final int abc_secondary_text_material_dark = 2131099804;

  public static final int abc_secondary_text_material_light = 2131099805;

  public static final int abc_tint_btn_checkable = 2131099806;

  public static final int abc_tint_default = 2131099807;

  public static final int abc_tint_edittext = 2131099808;

  public static final int abc_tint_seek_thumb = 2131099809;

  public static final int abc_tint_spinner = 2131099810;

  public static final int abc_tint_switch_track = 2131099811;

  public static final int accent_material_dark = 2131099813;

  public static final int accent_material_light = 2131099814;

  public static final int background_floating_material_dark = 2131099818;

  public static final int background_floating_material_light = 2131099819;

  public static final int background_material_dark = 2131099820;

  public static final int background_material_light = 2131099821;

  public static final int bright_foreground_disabled_material_dark = 2131099824;

  public static final int bright_foreground_disabled_material_light = 2131099825;

  public static final int bright_foreground_inverse_material_dark = 2131099826;

  public static final int bright_foreground_inverse_material_light = 2131099827;

  public static final int bright_foreground_material_dark = 2131099828;

  public static final int bright_foreground_material_light = 2131099829;

  public static final int button_material_dark = 2131099830;

  public static final int button_material_light = 2131099831;

  public static final int colorAccent = 2131099837;

  public static final int colorPrimary = 2131099838;

  public static final int colorPrimaryDark = 2131099839;

  public static final int dim_foreground_disabled_material_dark = 2131099867;

  public static final int dim_foreground_disabled_material_light = 2131099868;

  public static final int dim_foreground_material_dark = 2131099869;

  public static final int dim_foreground_material_light = 2131099870;

  public static final int foreground_material_dark = 2131099894;

  public static final int foreground_material_light = 2131099895;

  /**
   * Declared without an initializer as a blank final, so the static block must assign it exactly
   * once. Unlike the other fields it cannot be a switch case label, and reading it loads this
   * class.
   */
  public static final int gray;

  public static final int highlighted_text_material_dark = 2131100173;

  public static final int highlighted_text_material_light = 2131100174;

  public static final int material_blue_grey_800 = 2131100182;

  public static final int material_blue_grey_900 = 2131100183;

  public static final int material_blue_grey_950 = 2131100184;

  public static final int material_deep_teal_200 = 2131100185;

  public static final int material_deep_teal_500 = 2131100186;

  public static final int material_grey_100 = 2131100187;

  public static final int material_grey_300 = 2131100188;

  public static final int material_grey_50 = 2131100189;

  public static final int material_grey_600 = 2131100190;

  public static final int material_grey_800 = 2131100191;

  public static final int material_grey_850 = 2131100192;

  public static final int material_grey_900 = 2131100193;

  public static final int notification_action_color_filter = 2131100223;

  public static final int notification_icon_bg_color = 2131100224;

  public static final int primary_dark_material_dark = 2131100231;

  public static final int primary_dark_material_light = 2131100232;

  public static final int primary_material_dark = 2131100233;

  public static final int primary_material_light = 2131100234;

  public static final int primary_text_default_material_dark = 2131100235;

  public static final int primary_text_default_material_light = 2131100236;

  public static final int primary_text_disabled_material_dark = 2131100237;

  public static final int primary_text_disabled_material_light = 2131100238;

  public static final int ripple_material_dark = 2131100245;

  public static final int ripple_material_light = 2131100246;

  public static final int secondary_text_default_material_dark = 2131100249;

  public static final int secondary_text_default_material_light = 2131100250;

  public static final int secondary_text_disabled_material_dark = 2131100251;

  public static final int secondary_text_disabled_material_light = 2131100252;

  public static final int switch_thumb_disabled_material_dark = 2131100264;

  public static final int switch_thumb_disabled_material_light = 2131100265;

  public static final int switch_thumb_material_dark = 2131100266;

  public static final int switch_thumb_material_light = 2131100267;

  public static final int switch_thumb_normal_material_dark = 2131100268;

  public static final int switch_thumb_normal_material_light = 2131100269;

  public static final int tooltip_background_dark = 2131100273;

  public static final int tooltip_background_light = 2131100274;

  public static final int white = 2131100359;

  // Assigned at class initialization, so not a compile-time constant
  static {
    // 2131099896 lies between foreground_material_light's 2131099895 and
    // highlighted_text_material_dark's 2131100173, so gray keeps the ascending order of its
    // neighbours.
    gray = 2131099896;
  }
}
