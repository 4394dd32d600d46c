/*
 * Names int identifiers as static fields and does nothing else, so there are no methods, no call
 * order and no mutable state. Every value has the high half 0x7f06. Values rise strictly in
 * declaration order, and the names are also sorted by character code, so no two fields share a
 * value. Most fields are compile-time constants, which the compiler copies into each calling
 * class. Five are blank finals filled by the static block, so callers read them from this class at
 * run time, and the first such read makes the class initialize if it has not already.
 */
package app.calls;

public final class ColorResources {

    /**
     * The values start at 0x7f060000 and rise by one across the abc_ entries up to 0x7f060017. The
     * next entry then jumps to 0x7f06001a, so a field's value cannot be worked out from its
     * position in the list.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 0x7f060000;
    public static final int abc_background_cache_hint_selector_material_light = 0x7f060001;
    public static final int abc_btn_colored_borderless_text_material = 0x7f060002;
    public static final int abc_btn_colored_text_material = 0x7f060003;
    public static final int abc_color_highlight_material = 0x7f060004;
    public static final int abc_hint_foreground_material_dark = 0x7f060005;
    public static final int abc_hint_foreground_material_light = 0x7f060006;
    public static final int abc_input_method_navigation_guard = 0x7f060007;
    public static final int abc_primary_text_disable_only_material_dark = 0x7f060008;
    public static final int abc_primary_text_disable_only_material_light = 0x7f060009;
    public static final int abc_primary_text_material_dark = 0x7f06000a;
    public static final int abc_primary_text_material_light = 0x7f06000b;
    public static final int abc_search_url_text = 0x7f06000c;
    public static final int abc_search_url_text_normal = 0x7f06000d;
    public static final int abc_search_url_text_pressed = 0x7f06000e;
    public static final int abc_search_url_text_selected = 0x7f06000f;
    public static final int abc_secondary_text_material_dark = 0x7f060010;
    public static final int abc_secondary_text_material_light = 0x7f060011;
    public static final int abc_tint_btn_checkable = 0x7f060012;
    public static final int abc_tint_default = 0x7f060013;
    public static final int abc_tint_edittext = 0x7f060014;
    public static final int abc_tint_seek_thumb = 0x7f060015;
    public static final int abc_tint_spinner = 0x7f060016;
    public static final int abc_tint_switch_track = 0x7f060017;
    public static final int accent_material_dark = 0x7f06001a;
    public static final int accent_material_light = 0x7f06001b;
    /**
     * Blank final, set in the static block to 0x7f06001c. That value falls between
     * accent_material_light (0x7f06001b) and actionbar_background_color_dark (0x7f06001d), which
     * keeps the rising order. Because it is not a constant variable, it cannot serve as a switch
     * case label or an annotation element value, unlike its initialized neighbours.
     */
    public static final int actionbar_background_color;
    public static final int actionbar_background_color_dark = 0x7f06001d;
    public static final int actionbar_icon_color = 0x7f06001e;
    public static final int actionbar_text_color = 0x7f06001f;
    public static final int actionbar_unselected_text_color = 0x7f060020;
    public static final int background_dialpad = 0x7f060029;
    public static final int background_dialpad_pressed = 0x7f06002a;
    public static final int background_floating_material_dark = 0x7f06002b;
    public static final int background_floating_material_light = 0x7f06002c;
    public static final int background_material_dark = 0x7f06002d;
    public static final int background_material_light = 0x7f06002e;
    public static final int background_primary = 0x7f06002f;
    public static final int bright_foreground_disabled_material_dark = 0x7f060037;
    public static final int bright_foreground_disabled_material_light = 0x7f060038;
    public static final int bright_foreground_inverse_material_dark = 0x7f060039;
    public static final int bright_foreground_inverse_material_light = 0x7f06003a;
    public static final int bright_foreground_material_dark = 0x7f06003b;
    public static final int bright_foreground_material_light = 0x7f06003c;
    public static final int button_material_dark = 0x7f060044;
    public static final int button_material_light = 0x7f060045;
    /**
     * contact_all_list_background_color (0x7f06007c) and contact_tile_shadow_box_color
     * (0x7f060084) are eight apart, and no field holds the values between them.
     */
    public static final int contact_all_list_background_color = 0x7f06007c;
    public static final int contact_tile_shadow_box_color = 0x7f060084;
    public static final int dia_signal_textcolor = 0x7f0600c2;
    public static final int dialer_theme_color = 0x7f0600c5;
    public static final int dialer_theme_color_dark = 0x7f0600c6;
    public static final int dialpad_digits_text_color = 0x7f0600ca;
    public static final int dialpad_icon_tint = 0x7f0600cb;
    public static final int dialpad_primary_text_color = 0x7f0600cc;
    public static final int dialpad_secondary_text_color = 0x7f0600cd;
    public static final int dialpad_separator_line_color = 0x7f0600ce;
    public static final int dialpad_voicemail_tint = 0x7f0600cf;
    public static final int dialtacts_primary_text_color = 0x7f0600d0;
    public static final int dialtacts_secondary_text_color = 0x7f0600d1;
    /**
     * Blank final whose value 0x7f0600d2 fills the slot between dialtacts_secondary_text_color
     * (0x7f0600d1) and dim_foreground_disabled_material_dark (0x7f0600d3).
     */
    public static final int dialtacts_theme_color;
    public static final int dim_foreground_disabled_material_dark = 0x7f0600d3;
    public static final int dim_foreground_disabled_material_light = 0x7f0600d4;
    public static final int dim_foreground_material_dark = 0x7f0600d5;
    public static final int dim_foreground_material_light = 0x7f0600d6;
    public static final int error_color_material_dark = 0x7f0600e5;
    public static final int error_color_material_light = 0x7f0600e6;
    public static final int focus_color = 0x7f0600ec;
    public static final int foreground_material_dark = 0x7f0600ed;
    public static final int foreground_material_light = 0x7f0600ee;
    public static final int frequently_contacted_title_color = 0x7f0600ef;
    public static final int highlighted_text_material_dark = 0x7f0600f2;
    public static final int highlighted_text_material_light = 0x7f0600f3;
    public static final int holo_list_background_color = 0x7f0600f4;
    public static final int image_placeholder = 0x7f0600f7;
    public static final int keyboard_btn_pressed_low_version = 0x7f0600fb;
    public static final int letter_tile_default_color = 0x7f0600fc;
    /**
     * Blank final set to 0x7f0600fd, one above letter_tile_default_color. If only this class were
     * rebuilt with a new value here, an already compiled caller would see it. That does not hold
     * for initialized fields, whose values were copied into the caller.
     */
    public static final int letter_tile_font_color;
    public static final int main_bg_color = 0x7f060102;
    public static final int main_header_separator_color = 0x7f060103;
    public static final int material_blue_grey_800 = 0x7f060104;
    public static final int material_blue_grey_900 = 0x7f060105;
    public static final int material_blue_grey_950 = 0x7f060106;
    public static final int material_deep_teal_200 = 0x7f060107;
    public static final int material_deep_teal_500 = 0x7f060108;
    public static final int material_grey_100 = 0x7f060109;
    public static final int material_grey_300 = 0x7f06010a;
    /**
     * Order follows characters, not the number in the name. material_grey_300 (0x7f06010a) comes
     * before material_grey_50 (0x7f06010b) because '3' sorts before '5', and material_grey_600
     * follows at 0x7f06010c.
     */
    public static final int material_grey_50 = 0x7f06010b;
    public static final int material_grey_600 = 0x7f06010c;
    public static final int material_grey_800 = 0x7f06010d;
    public static final int material_grey_850 = 0x7f06010e;
    public static final int material_grey_900 = 0x7f06010f;
    public static final int notification_action_color_filter = 0x7f06015b;
    public static final int notification_icon_bg_color = 0x7f06015c;
    public static final int people_app_theme_color = 0x7f060162;
    public static final int people_contact_tile_status_color = 0x7f060163;
    /**
     * Blank final set to 0x7f060170, between people_contact_tile_status_color (0x7f060163) and
     * primary_dark_material_dark (0x7f060173). Neither neighbour is adjacent, so the rule kept is
     * uniqueness and order, not contiguity.
     */
    public static final int primary_color;
    public static final int primary_dark_material_dark = 0x7f060173;
    public static final int primary_dark_material_light = 0x7f060174;
    public static final int primary_material_dark = 0x7f060175;
    public static final int primary_material_light = 0x7f060176;
    public static final int primary_text_color = 0x7f060177;
    public static final int primary_text_default_material_dark = 0x7f060178;
    public static final int primary_text_default_material_light = 0x7f060179;
    public static final int primary_text_disabled_material_dark = 0x7f06017a;
    public static final int primary_text_disabled_material_light = 0x7f06017b;
    public static final int quickcontact_default_photo_tint_color = 0x7f06017c;
    public static final int quickcontact_default_photo_tint_color_dark = 0x7f06017d;
    public static final int ripple_material_dark = 0x7f060185;
    public static final int ripple_material_light = 0x7f060186;
    public static final int search_shortcut_icon_color = 0x7f060187;
    public static final int searchbox_background_color = 0x7f060188;
    public static final int searchbox_hint_text_color = 0x7f060189;
    public static final int searchbox_icon_tint = 0x7f06018a;
    public static final int searchbox_text_color = 0x7f06018b;
    public static final int secondary_header_separator_color = 0x7f06018c;
    public static final int secondary_text_color = 0x7f06018e;
    public static final int secondary_text_default_material_dark = 0x7f06018f;
    public static final int secondary_text_default_material_light = 0x7f060190;
    public static final int secondary_text_disabled_material_dark = 0x7f060191;
    public static final int secondary_text_disabled_material_light = 0x7f060192;
    public static final int section_header_text_color = 0x7f060193;
    public static final int shortcut_overlay_text_background = 0x7f060195;
    public static final int switch_thumb_disabled_material_dark = 0x7f0601a2;
    public static final int switch_thumb_disabled_material_light = 0x7f0601a3;
    public static final int switch_thumb_material_dark = 0x7f0601a4;
    public static final int switch_thumb_material_light = 0x7f0601a5;
    public static final int switch_thumb_normal_material_dark = 0x7f0601a6;
    public static final int switch_thumb_normal_material_light = 0x7f0601a7;
    public static final int tab_accent_color = 0x7f0601aa;
    public static final int tab_ripple_color = 0x7f0601ae;
    /**
     * Last of the five blank finals, set to 0x7f0601b0, between tab_ripple_color (0x7f0601ae) and
     * textColorIconOverlay (0x7f0601b4).
     */
    public static final int tab_selected_underline_color;
    public static final int textColorIconOverlay = 0x7f0601b4;
    public static final int textColorIconOverlayShadow = 0x7f0601b5;
    public static final int tooltip_background_dark = 0x7f0601c7;
    public static final int tooltip_background_light = 0x7f0601c8;
    public static final int transparent = 0x7f0601c9;
    /**
     * Highest value in the class. A new name sorting after white would need a value above
     * 0x7f0601d7 to keep the rising order.
     */
    public static final int white = 0x7f0601d7;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Each blank final must be assigned exactly once here, and the compiler rejects the class
        // if one is left out or set twice. The assignments follow declaration order. Any order
        // within this block gives the same result, because nothing in this class reads these
        // fields before the block finishes.
        actionbar_background_color = 0x7f06001c;
        dialtacts_theme_color = 0x7f0600d2;
        letter_tile_font_color = 0x7f0600fd;
        primary_color = 0x7f060170;
        tab_selected_underline_color = 0x7f0601b0;
    }
}
