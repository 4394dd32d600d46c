/*
 * Names int identifiers as static fields and does nothing else, so there are no methods, no call
 * order and no mutable state. Every value has the high half 0x7f0a, and values rise strictly in
 * declaration order. Names are sorted by character code: uppercase letters come before the
 * underscore, and the underscore before lowercase letters. Most fields are compile-time constants
 * copied into calling classes when those compile. Twenty-seven are blank finals filled by the
 * static block; these are read from this class at run time and cannot be used where a constant
 * expression is required.
 */
package app.calls;

public final class ViewIdResources {

    /**
     * The class opens with three blank finals, 0x7f0a003a to 0x7f0a003c, in the order accountType,
     * accountUserName, account_filter_header, because 'T' sorts before 'U', which sorts before
     * '_'. The initialized account_filter_header_container then continues at 0x7f0a003d.
     */
    public static final int accountType;
    public static final int accountUserName;
    public static final int account_filter_header;
    public static final int account_filter_header_container = 0x7f0a003d;
    public static final int action_bar = 0x7f0a003f;
    public static final int action_bar_activity_content = 0x7f0a0040;
    public static final int action_bar_container = 0x7f0a0041;
    public static final int action_bar_root = 0x7f0a0042;
    public static final int action_bar_spinner = 0x7f0a0043;
    public static final int action_bar_subtitle = 0x7f0a0044;
    public static final int action_bar_title = 0x7f0a0045;
    public static final int action_container = 0x7f0a0046;
    public static final int action_context_bar = 0x7f0a0047;
    public static final int action_divider = 0x7f0a0048;
    public static final int action_image = 0x7f0a0049;
    /**
     * action_menu_divider is 0x7f0a004b, after action_image at 0x7f0a0049; no field here takes
     * 0x7f0a004a.
     */
    public static final int action_menu_divider = 0x7f0a004b;
    public static final int action_menu_presenter = 0x7f0a004c;
    public static final int action_mode_bar = 0x7f0a004d;
    public static final int action_mode_bar_stub = 0x7f0a004e;
    public static final int action_mode_close_button = 0x7f0a004f;
    public static final int action_text = 0x7f0a0051;
    public static final int actions = 0x7f0a0052;
    public static final int activity_chooser_view_content = 0x7f0a0055;
    public static final int add = 0x7f0a005d;
    public static final int alertTitle = 0x7f0a0065;
    public static final int async = 0x7f0a0074;
    public static final int blocking = 0x7f0a0083;
    public static final int bottom = 0x7f0a0085;
    /**
     * btn_discard (0x7f0a0092) and btn_done (0x7f0a0093) are blank finals between bottom
     * (0x7f0a0085) and buttonPanel (0x7f0a00a3). 'btn' sorts before 'but' because 't' precedes
     * 'u'.
     */
    public static final int btn_discard;
    public static final int btn_done;
    public static final int buttonPanel = 0x7f0a00a3;
    public static final int call_back_action = 0x7f0a00b2;
    public static final int checkbox = 0x7f0a00f0;
    public static final int chronometer = 0x7f0a00fc;
    /**
     * The four cliv_ blank finals take the consecutive values 0x7f0a010a to 0x7f0a010d.
     */
    public static final int cliv_data_view;
    public static final int cliv_label_textview;
    public static final int cliv_name_textview;
    public static final int cliv_phoneticname_textview;
    public static final int contact_detail_list_padding = 0x7f0a014b;
    public static final int contact_tile_container = 0x7f0a0154;
    public static final int contact_tile_frequent_phone = 0x7f0a0155;
    /**
     * Eight blank finals, 0x7f0a0156 through 0x7f0a015d, follow directly after the initialized
     * contact_tile_frequent_phone at 0x7f0a0155. All ten contact_tile_ fields therefore form one
     * unbroken run from 0x7f0a0154 to 0x7f0a015d.
     */
    public static final int contact_tile_horizontal_divider;
    public static final int contact_tile_image;
    public static final int contact_tile_name;
    public static final int contact_tile_phone_number;
    public static final int contact_tile_phone_type;
    public static final int contact_tile_push_state;
    public static final int contact_tile_quick;
    public static final int contact_tile_status;
    /**
     * content (0x7f0a0161) sorts after contact_tile_status because, at the fifth character, 'e'
     * follows 'a'.
     */
    public static final int content = 0x7f0a0161;
    public static final int contentPanel = 0x7f0a0162;
    public static final int count = 0x7f0a017f;
    public static final int custom = 0x7f0a0190;
    public static final int customPanel = 0x7f0a0191;
    public static final int decor_content_parent = 0x7f0a01a3;
    public static final int default_account_checkbox_layout = 0x7f0a01a4;
    public static final int default_account_checkbox_view = 0x7f0a01a5;
    public static final int default_activity_button = 0x7f0a01a6;
    /**
     * deleteButton (0x7f0a01a7) comes before delete_layout (0x7f0a01b0) because 'B' has a lower
     * character code than '_'.
     */
    public static final int deleteButton = 0x7f0a01a7;
    public static final int delete_layout = 0x7f0a01b0;
    /**
     * The dialog_ group mixes both kinds of field. Five blank finals (0x7f0a01c7, 0x7f0a01c8,
     * 0x7f0a01c9, 0x7f0a01cc, 0x7f0a01ce) surround the initialized dialog_exporting_vcard at
     * 0x7f0a01cd, so a blank final and an initialized field can hold neighbouring values.
     */
    public static final int dialog_cache_vcard;
    public static final int dialog_cancel_confirmation;
    public static final int dialog_cancel_failed;
    public static final int dialog_error_with_message;
    public static final int dialog_exporting_vcard = 0x7f0a01cd;
    public static final int dialog_fail_to_export_with_reason;
    public static final int dialpad = 0x7f0a01d0;
    public static final int dialpad_credit_layout = 0x7f0a01d4;
    public static final int dialpad_key_layout = 0x7f0a01d6;
    public static final int dialpad_key_letters = 0x7f0a01d7;
    public static final int dialpad_key_number = 0x7f0a01d8;
    public static final int dialpad_key_voicemail = 0x7f0a01d9;
    public static final int dialpad_view = 0x7f0a01dc;
    public static final int directory_header = 0x7f0a01e3;
    /**
     * display_name is a blank final at 0x7f0a01e7, between directory_header (0x7f0a01e3) and
     * edit_query (0x7f0a01f9).
     */
    public static final int display_name;
    public static final int edit_query = 0x7f0a01f9;
    /**
     * Digit-named fields follow name order, not numeric order: eight is 0x7f0a01fa, five
     * 0x7f0a0256, one 0x7f0a03b3 and zero 0x7f0a05e0. A field's value therefore cannot be derived
     * from its digit.
     */
    public static final int eight = 0x7f0a01fa;
    public static final int end = 0x7f0a0228;
    public static final int expand_activities_button = 0x7f0a0238;
    public static final int expanded_menu = 0x7f0a0239;
    public static final int five = 0x7f0a0256;
    public static final int forever = 0x7f0a026e;
    public static final int four = 0x7f0a0270;
    public static final int group_divider = 0x7f0a028a;
    public static final int home = 0x7f0a029d;
    /**
     * icon is a blank final at 0x7f0a02a9, one below icon_group (0x7f0a02aa), which is initialized
     * directly.
     */
    public static final int icon;
    public static final int icon_group = 0x7f0a02aa;
    public static final int image = 0x7f0a02ad;
    public static final int info = 0x7f0a02c7;
    public static final int italic = 0x7f0a02d4;
    /**
     * label is a blank final at 0x7f0a02f3; left follows at 0x7f0a02f8.
     */
    public static final int label;
    public static final int left = 0x7f0a02f8;
    public static final int line1 = 0x7f0a0304;
    public static final int line3 = 0x7f0a0305;
    public static final int listMode = 0x7f0a030e;
    /**
     * list_card (0x7f0a030f) falls between listMode (0x7f0a030e) and list_item (0x7f0a0311),
     * because 'M' sorts before '_' and 'c' before 'i'.
     */
    public static final int list_card;
    public static final int list_item = 0x7f0a0311;
    public static final int message = 0x7f0a0343;
    public static final int multiply = 0x7f0a036c;
    public static final int nine = 0x7f0a0377;
    public static final int none = 0x7f0a037b;
    public static final int normal = 0x7f0a037c;
    public static final int notification_background = 0x7f0a037f;
    public static final int notification_main_column = 0x7f0a0380;
    public static final int notification_main_column_container = 0x7f0a0381;
    public static final int number = 0x7f0a0390;
    public static final int one = 0x7f0a03b3;
    public static final int parentPanel = 0x7f0a03c5;
    public static final int pinned_header_list_layout = 0x7f0a03d7;
    public static final int pound = 0x7f0a03e8;
    public static final int progress_circular = 0x7f0a03fd;
    public static final int progress_horizontal = 0x7f0a03fe;
    public static final int quick_contact_photo = 0x7f0a0427;
    public static final int radio = 0x7f0a042c;
    /**
     * radioButton is a blank final at 0x7f0a042d, one above radio.
     */
    public static final int radioButton;
    public static final int recent_call_item_date = 0x7f0a0436;
    public static final int recent_call_item_layout = 0x7f0a0437;
    public static final int recent_call_item_name = 0x7f0a0438;
    public static final int right = 0x7f0a0461;
    public static final int right_icon = 0x7f0a0463;
    public static final int right_side = 0x7f0a0464;
    public static final int screen = 0x7f0a047e;
    public static final int scrollIndicatorDown = 0x7f0a0480;
    public static final int scrollIndicatorUp = 0x7f0a0481;
    public static final int scrollView = 0x7f0a0482;
    public static final int search_badge = 0x7f0a0485;
    public static final int search_bar = 0x7f0a0486;
    public static final int search_button = 0x7f0a0487;
    public static final int search_close_btn = 0x7f0a0488;
    public static final int search_edit_frame = 0x7f0a0489;
    public static final int search_go_btn = 0x7f0a048a;
    public static final int search_mag_icon = 0x7f0a048b;
    public static final int search_plate = 0x7f0a048c;
    public static final int search_progress = 0x7f0a048d;
    public static final int search_src_text = 0x7f0a0492;
    public static final int search_voice_btn = 0x7f0a0494;
    public static final int select_dialog_listview = 0x7f0a0498;
    public static final int seven = 0x7f0a04ab;
    public static final int shortcut = 0x7f0a04b0;
    public static final int six = 0x7f0a04bb;
    public static final int spacer = 0x7f0a04d0;
    public static final int split_action_bar = 0x7f0a04d7;
    public static final int src_atop = 0x7f0a04da;
    public static final int src_in = 0x7f0a04db;
    public static final int src_over = 0x7f0a04dc;
    public static final int star = 0x7f0a04de;
    public static final int start = 0x7f0a04df;
    public static final int submenuarrow = 0x7f0a04e4;
    public static final int submit_area = 0x7f0a04e5;
    public static final int tabMode = 0x7f0a04ef;
    public static final int tag_contact_type = 0x7f0a04f7;
    public static final int tag_display_name = 0x7f0a04f8;
    public static final int tag_identifier = 0x7f0a04f9;
    public static final int tag_transition_group = 0x7f0a04ff;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0500;
    public static final int tag_unhandled_key_listeners = 0x7f0a0501;
    public static final int text = 0x7f0a0506;
    /**
     * text2 (0x7f0a0508) precedes textSpacerNoButtons (0x7f0a050a) because '2' has a lower
     * character code than 'S'.
     */
    public static final int text2 = 0x7f0a0508;
    public static final int textSpacerNoButtons = 0x7f0a050a;
    public static final int textSpacerNoTitle = 0x7f0a050b;
    public static final int three = 0x7f0a0533;
    public static final int time = 0x7f0a0534;
    public static final int title = 0x7f0a0538;
    public static final int titleDividerNoCustom = 0x7f0a053a;
    public static final int title_template = 0x7f0a053b;
    public static final int top = 0x7f0a0542;
    public static final int topPanel = 0x7f0a0543;
    public static final int two = 0x7f0a0597;
    public static final int uniform = 0x7f0a05ab;
    public static final int up = 0x7f0a05af;
    public static final int wrap_content = 0x7f0a05de;
    /**
     * Highest value in the class; zero sorts last by name, after wrap_content.
     */
    public static final int zero = 0x7f0a05e0;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Twenty-seven assignments, one per blank final, in declaration order. The compiler
        // requires each blank final to be set exactly once here, so removing a line or adding a
        // duplicate stops the class from compiling.
        accountType = 0x7f0a003a;
        accountUserName = 0x7f0a003b;
        account_filter_header = 0x7f0a003c;
        btn_discard = 0x7f0a0092;
        btn_done = 0x7f0a0093;
        cliv_data_view = 0x7f0a010a;
        cliv_label_textview = 0x7f0a010b;
        cliv_name_textview = 0x7f0a010c;
        cliv_phoneticname_textview = 0x7f0a010d;
        contact_tile_horizontal_divider = 0x7f0a0156;
        contact_tile_image = 0x7f0a0157;
        contact_tile_name = 0x7f0a0158;
        contact_tile_phone_number = 0x7f0a0159;
        contact_tile_phone_type = 0x7f0a015a;
        contact_tile_push_state = 0x7f0a015b;
        contact_tile_quick = 0x7f0a015c;
        contact_tile_status = 0x7f0a015d;
        dialog_cache_vcard = 0x7f0a01c7;
        dialog_cancel_confirmation = 0x7f0a01c8;
        dialog_cancel_failed = 0x7f0a01c9;
        dialog_error_with_message = 0x7f0a01cc;
        dialog_fail_to_export_with_reason = 0x7f0a01ce;
        display_name = 0x7f0a01e7;
        icon = 0x7f0a02a9;
        label = 0x7f0a02f3;
        list_card = 0x7f0a030f;
        radioButton = 0x7f0a042d;
    }
}
