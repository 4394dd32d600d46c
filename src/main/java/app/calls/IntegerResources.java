/*
 * Names int identifiers as static fields, with no methods or mutable state. Values share the high
 * half 0x7f0b and rise strictly in declaration order, which also follows the names character by
 * character. Three are blank finals set in the static block, so callers read those at run time.
 */
package app.calls;

public final class IntegerResources {

    public static final int abc_config_activityDefaultDur = 0x7f0b0000;
    public static final int abc_config_activityShortDur = 0x7f0b0001;
    public static final int cancel_button_image_alpha = 0x7f0b0006;
    public static final int config_export_file_max_index = 0x7f0b0008;
    public static final int config_export_file_min_index = 0x7f0b0009;
    public static final int config_tooltipAnimTime = 0x7f0b000c;
    /**
     * Set to 0x7f0b000d, just above config_tooltipAnimTime at 0x7f0b000c.
     */
    public static final int contact_list_card_layout_weight;
    public static final int contact_list_space_layout_weight;
    public static final int dialpad_slide_in_duration = 0x7f0b0016;
    public static final int dialpad_slide_out_duration = 0x7f0b0017;
    public static final int floating_action_button_animation_duration = 0x7f0b001b;
    public static final int snippet_length_before_tokenize;
    public static final int status_bar_notification_info_maxnum = 0x7f0b002b;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        contact_list_card_layout_weight = 0x7f0b000d;
        contact_list_space_layout_weight = 0x7f0b000e;
        snippet_length_before_tokenize = 0x7f0b002a;
    }
}
