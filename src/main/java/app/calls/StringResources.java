/*
 * Holds a flat table of named int constants in one final class; nothing here computes or looks
 * anything up, and other code only reads the fields. Two kinds of field sit side by side. Most get
 * a literal in their declaration and so are compile-time constants that javac copies into each
 * class that reads them. The rest are declared blank and receive their value once, in the static
 * block at the end. Because of that copying, changing a literal here reaches another class only
 * after that class is recompiled, while a changed blank-field value is picked up at run time.
 */
package app.calls;

/**
 * Final, so no subclass can be declared, though it keeps the implicit no-argument constructor;
 * every field is static, so an instance would carry nothing and fields are read as
 * StringResources.name.
 */
public final class StringResources {
	/**
	 * A field with an initializer like this one is a constant variable. A read such as
	 * StringResources.abc_search_hint compiles to the literal 2131886100 in the caller and does
	 * not trigger initialization of this class. It may also appear in a switch case label or an
	 * annotation value. Editing the number here leaves already-compiled callers holding the old
	 * one until they are rebuilt.
	 */
	public static final int 	abc_action_bar_home_description	= 2131886082;
	public static final int 	abc_action_bar_up_description	= 2131886083;
	public static final int 	abc_action_menu_overflow_description	= 2131886084;
	public static final int 	abc_action_mode_done	= 2131886085;
	public static final int 	abc_activity_chooser_view_see_all	= 2131886086;
	public static final int 	abc_activitychooserview_choose_application	= 2131886087;
	public static final int 	abc_capital_off	= 2131886088;
	public static final int 	abc_capital_on	= 2131886089;
	public static final int 	abc_menu_alt_shortcut_label	= 2131886090;
	public static final int 	abc_menu_ctrl_shortcut_label	= 2131886091;
	public static final int 	abc_menu_delete_shortcut_label	= 2131886092;
	public static final int 	abc_menu_enter_shortcut_label	= 2131886093;
	public static final int 	abc_menu_function_shortcut_label	= 2131886094;
	public static final int 	abc_menu_meta_shortcut_label	= 2131886095;
	public static final int 	abc_menu_shift_shortcut_label	= 2131886096;
	public static final int 	abc_menu_space_shortcut_label	= 2131886097;
	public static final int 	abc_menu_sym_shortcut_label	= 2131886098;
	public static final int 	abc_prepend_shortcut_label	= 2131886099;
	public static final int 	abc_search_hint	= 2131886100;
	public static final int 	abc_searchview_description_clear	= 2131886101;
	public static final int 	abc_searchview_description_query	= 2131886102;
	public static final int 	abc_searchview_description_search	= 2131886103;
	public static final int 	abc_searchview_description_submit	= 2131886104;
	public static final int 	abc_searchview_description_voice	= 2131886105;
	public static final int 	abc_shareactionprovider_share_with	= 2131886106;
	public static final int 	abc_shareactionprovider_share_with_application	= 2131886107;
	public static final int 	abc_toolbar_collapse_description	= 2131886108;
	/**
	 * A blank static final, so not a constant variable. Every read goes through the field at run
	 * time, sees the value set in the static block (2131886117 here), and on first access causes
	 * this class to be initialized. It cannot serve as a switch case label. Javac requires exactly
	 * one assignment in a static initializer, so deleting or duplicating its line there is a
	 * compile error.
	 */
	public static final int 	account_phone;
	public static final int 	app_name	= 2131886144;
	public static final int 	caching_vcard_message;
	public static final int 	caching_vcard_title;
	/**
	 * Values are independent literals, not offsets from a base. Within this call_ run the numbers
	 * jump, for example from call_custom at 2131886203 to call_fax_home at 2131886207.
	 * Neighbouring names must therefore not be assumed to hold adjacent numbers.
	 */
	public static final int 	call_assistant	= 2131886199;
	public static final int 	call_callback	= 2131886200;
	public static final int 	call_car	= 2131886201;
	public static final int 	call_company_main	= 2131886202;
	public static final int 	call_custom	= 2131886203;
	public static final int 	call_fax_home	= 2131886207;
	public static final int 	call_fax_work	= 2131886208;
	public static final int 	call_home	= 2131886210;
	public static final int 	call_isdn	= 2131886212;
	public static final int 	call_main	= 2131886222;
	public static final int 	call_mms	= 2131886223;
	public static final int 	call_mobile	= 2131886224;
	public static final int 	call_other	= 2131886225;
	public static final int 	call_other_fax	= 2131886226;
	public static final int 	call_pager	= 2131886228;
	public static final int 	call_radio	= 2131886231;
	public static final int 	call_telex	= 2131886240;
	public static final int 	call_tty_tdd	= 2131886241;
	public static final int 	call_work	= 2131886242;
	public static final int 	call_work_mobile	= 2131886243;
	public static final int 	call_work_pager	= 2131886244;
	public static final int 	cancel_export_confirmation_message;
	public static final int 	cancel_import_confirmation_message;
	public static final int 	cancel_vcard_import_or_export_failed;
	public static final int 	chat	= 2131886271;
	public static final int 	chat_aim	= 2131886272;
	public static final int 	chat_gtalk	= 2131886273;
	public static final int 	chat_icq	= 2131886274;
	public static final int 	chat_jabber	= 2131886275;
	public static final int 	chat_msn	= 2131886276;
	public static final int 	chat_qq	= 2131886277;
	public static final int 	chat_skype	= 2131886278;
	public static final int 	chat_yahoo	= 2131886279;
	public static final int 	clearFrequentsConfirmation	= 2131886288;
	public static final int 	clearFrequentsConfirmation_title	= 2131886289;
	public static final int 	clearFrequentsProgress_title	= 2131886290;
	public static final int 	composer_failed_to_get_database_infomation;
	public static final int 	composer_has_no_exportable_contact;
	public static final int 	composer_not_initialized;
	/**
	 * Declaration order does not follow value order. This blank field is assigned 2131886356, yet
	 * the next field, config_export_extensions_to_consider, holds 2131886352. Code that scans or
	 * range-checks these fields must not assume they are sorted by value.
	 */
	public static final int 	config_export_vcard_type;
	public static final int 	config_export_extensions_to_consider	= 2131886352;
	public static final int 	config_export_file_extension	= 2131886353;
	public static final int 	config_export_file_prefix	= 2131886354;
	public static final int 	config_export_file_suffix	= 2131886355;
	public static final int 	config_import_vcard_type	= 2131886357;
	public static final int 	contactsList;
	public static final int 	contact_status_update_attribution	= 2131886379;
	public static final int 	contact_status_update_attribution_with_date	= 2131886380;
	public static final int 	content_cannot_be_empty	= 2131886383;
	public static final int 	copy_text	= 2131886389;
	public static final int 	default_notification_description	= 2131886404;
	public static final int 	description_delete_button	= 2131886433;
	public static final int 	description_dialpad_overflow	= 2131886435;
	public static final int 	description_image_button_plus	= 2131886436;
	public static final int 	description_quick_contact_for;
	public static final int 	description_video_call	= 2131886443;
	public static final int 	description_voicemail_button	= 2131886444;
	public static final int 	dialog_import	= 2131886450;
	public static final int 	dialog_import_export	= 2131886451;
	public static final int 	dialog_new_contact_account;
	public static final int 	dialog_sync_add;
	/**
	 * The ten digit fields happen to be consecutive, so digit 5 gives 2131886458 + 5 = 2131886463,
	 * which is dialpad_5_letters. That arithmetic stops at 9, because dialpad_pound_letters is
	 * 2131886469, not 2131886468; read the pound and star entries by name.
	 */
	public static final int 	dialpad_0_letters	= 2131886458;
	public static final int 	dialpad_1_letters	= 2131886459;
	public static final int 	dialpad_2_letters	= 2131886460;
	public static final int 	dialpad_3_letters	= 2131886461;
	public static final int 	dialpad_4_letters	= 2131886462;
	public static final int 	dialpad_5_letters	= 2131886463;
	public static final int 	dialpad_6_letters	= 2131886464;
	public static final int 	dialpad_7_letters	= 2131886465;
	public static final int 	dialpad_8_letters	= 2131886466;
	public static final int 	dialpad_9_letters	= 2131886467;
	/**
	 * The pound and star keys each have both a _letters and a _number field, whereas the digit
	 * keys above have only _letters. Their values interleave, so dialpad_pound_number (2131886470)
	 * lies between dialpad_pound_letters and dialpad_star_letters.
	 */
	public static final int 	dialpad_pound_letters	= 2131886469;
	public static final int 	dialpad_pound_number	= 2131886470;
	public static final int 	dialpad_star_letters	= 2131886471;
	public static final int 	dialpad_star_number	= 2131886472;
	public static final int 	dialpad_title_text	= 2131886473;
	public static final int 	directory_search_label;
	public static final int 	display_all_contacts;
	public static final int 	display_more_groups;
	public static final int 	display_options_sort_by_family_name;
	public static final int 	display_options_sort_by_given_name;
	public static final int 	display_options_sort_list_by	= 2131886485;
	public static final int 	display_options_view_family_name_first;
	public static final int 	display_options_view_given_name_first;
	public static final int 	display_options_view_names_as	= 2131886488;
	public static final int 	display_ungrouped;
	public static final int 	display_warn_remove_ungrouped;
	public static final int 	donation_dialog_tip	= 2131886495;
	public static final int 	donation_dialog_title	= 2131886496;
	public static final int 	email	= 2131886506;
	public static final int 	emailLabelsGroup;
	public static final int 	email_custom	= 2131886508;
	public static final int 	email_home	= 2131886509;
	public static final int 	email_mobile	= 2131886510;
	public static final int 	email_other	= 2131886511;
	public static final int 	email_work	= 2131886513;
	public static final int 	eventLabelsGroup;
	public static final int 	export_to_vcf_file	= 2131886543;
	public static final int 	exporting_contact_failed_message;
	public static final int 	exporting_contact_failed_title;
	public static final int 	exporting_contact_list_message;
	public static final int 	exporting_contact_list_title;
	public static final int 	exporting_vcard_canceled_title;
	public static final int 	exporting_vcard_filename;
	public static final int 	exporting_vcard_finished_title;
	public static final int 	exporting_vcard_finished_title_fallback;
	/**
	 * Every fail_reason_ field is blank. Their assignments in the static block run in the same
	 * order as these declarations, with consecutive values from 2131886556 for
	 * could_not_initialize_exporter to 2131886564 for fail_reason_unknown.
	 */
	public static final int 	fail_reason_could_not_initialize_exporter;
	public static final int 	fail_reason_could_not_open_file;
	public static final int 	fail_reason_error_occurred_during_export;
	public static final int 	fail_reason_io_error;
	public static final int 	fail_reason_low_memory_during_import;
	public static final int 	fail_reason_no_exportable_contact;
	public static final int 	fail_reason_not_supported;
	public static final int 	fail_reason_too_many_vcard;
	public static final int 	fail_reason_unknown;
	public static final int 	favoritesFrequentContacted	= 2131886585;
	public static final int 	full_name;
	public static final int 	ghostData_company;
	public static final int 	ghostData_title;
	public static final int 	groupsLabel;
	public static final int 	imLabelsGroup;
	public static final int 	import_from_sim;
	public static final int 	import_from_sim_summary	= 2131886665;
	public static final int 	import_from_sim_summary_no_number	= 2131886666;
	public static final int 	import_from_vcf_file;
	public static final int 	importing_vcard_canceled_title;
	public static final int 	importing_vcard_description;
	public static final int 	importing_vcard_finished_title;
	public static final int 	invite	= 2131886683;
	public static final int 	label_notes;
	public static final int 	label_sip_address;
	public static final int 	letter_tile_letter_font_family;
	public static final int 	listAllContactsInAccount;
	public static final int 	listCustomView;
	public static final int 	listSingleContact;
	public static final int 	list_filter_all_accounts;
	public static final int 	list_filter_all_starred;
	public static final int 	list_filter_customize;
	public static final int 	list_filter_phones;
	public static final int 	list_filter_single;
	public static final int 	local_invisible_directory;
	public static final int 	local_search_label;
	public static final int 	map_custom	= 2131886732;
	public static final int 	map_home	= 2131886733;
	public static final int 	map_other	= 2131886734;
	public static final int 	map_work	= 2131886735;
	public static final int 	menu_search	= 2131886747;
	public static final int 	menu_sync_remove;
	public static final int 	missing_name;
	public static final int 	missing_required_permission;
	public static final int 	nameLabelsGroup;
	public static final int 	name_family;
	public static final int 	name_given;
	public static final int 	name_middle;
	public static final int 	name_phonetic;
	public static final int 	name_phonetic_family;
	public static final int 	name_phonetic_given;
	public static final int 	name_phonetic_middle;
	public static final int 	name_prefix;
	public static final int 	name_suffix;
	public static final int 	nfc_vcard_file_name;
	public static final int 	nicknameLabelsGroup;
	public static final int 	organizationLabelsGroup;
	public static final int 	phoneLabelsGroup;
	public static final int 	postalLabelsGroup;
	public static final int 	postal_address;
	public static final int 	postal_city;
	public static final int 	postal_country;
	public static final int 	postal_postcode;
	public static final int 	postal_region;
	public static final int 	postal_street;
	public static final int 	progress_notifier_message;
	public static final int 	reading_vcard_failed_title;
	public static final int 	relationLabelsGroup;
	public static final int 	savingDisplayGroups;
	public static final int 	search_menu_title	= 2131887106;
	public static final int 	select_account_dialog_title	= 2131887112;
	public static final int 	set_default_account	= 2131887128;
	public static final int 	share_error	= 2131887137;
	public static final int 	share_visible_contacts	= 2131887143;
	public static final int 	share_visible_contacts_failure	= 2131887144;
	/**
	 * sms is blank and is set to 2131887162 in the static block. That is one below the literal
	 * 2131887163 given to sms_assistant on the next line, even though the two are assigned in
	 * different places.
	 */
	public static final int 	sms;
	/**
	 * The sms_ values run contiguously from 2131887163 through sms_radio at 2131887178, then jump
	 * to 2131887181 for sms_telex. Matching call_ and sms_ names differ by no fixed amount:
	 * assistant gives 2131887163 - 2131886199 = 964, while home gives 2131887170 - 2131886210 =
	 * 960. One cannot be derived from the other by an offset.
	 */
	public static final int 	sms_assistant	= 2131887163;
	public static final int 	sms_callback	= 2131887164;
	public static final int 	sms_car	= 2131887165;
	public static final int 	sms_company_main	= 2131887166;
	public static final int 	sms_custom	= 2131887167;
	public static final int 	sms_fax_home	= 2131887168;
	public static final int 	sms_fax_work	= 2131887169;
	public static final int 	sms_home	= 2131887170;
	public static final int 	sms_isdn	= 2131887171;
	public static final int 	sms_main	= 2131887172;
	public static final int 	sms_mms	= 2131887173;
	public static final int 	sms_mobile	= 2131887174;
	public static final int 	sms_other	= 2131887175;
	public static final int 	sms_other_fax	= 2131887176;
	public static final int 	sms_pager	= 2131887177;
	public static final int 	sms_radio	= 2131887178;
	public static final int 	sms_telex	= 2131887181;
	public static final int 	sms_tty_tdd	= 2131887182;
	public static final int 	sms_work	= 2131887185;
	public static final int 	sms_work_mobile	= 2131887186;
	public static final int 	sms_work_pager	= 2131887187;
	public static final int 	status_available;
	public static final int 	status_away;
	public static final int 	status_busy;
	/**
	 * In value this field (2131887201) falls between status_away (2131887200) and status_busy
	 * (2131887202), but it is declared after status_busy. This is another place where position in
	 * the list says nothing about the number.
	 */
	public static final int 	status_bar_notification_info_overflow	= 2131887201;
	public static final int 	toast_text_copied;
	public static final int 	user_profile_contacts_list_header;
	public static final int 	vcard_export_request_rejected_message;
	public static final int 	vcard_export_will_start_message;
	public static final int 	vcard_export_will_start_message_fallback;
	public static final int 	vcard_import_failed;
	public static final int 	vcard_import_request_rejected_message;
	public static final int 	vcard_import_will_start_message;
	public static final int 	vcard_import_will_start_message_with_default_name;
	public static final int 	vcard_unknown_filename;
	public static final int 	view_updates_from_group	= 2131887300;
	public static final int 	websiteLabelsGroup;
	/**
	 * These trailing fields break both the name order and the numeric order of the list above.
	 * no_signal_text at 2131886845 follows entries in the 2131887300 range, and
	 * permission_setting_guidedialog at 2131886933 precedes permission_gosetting at 2131886927. A
	 * new field may go anywhere, but its name must be unique in the class.
	 */
	public static final int 	no_signal_text	= 2131886845;
	public static final int 	ringtone_silent	= 2131887094;
	public static final int 	ringtone_unknown	= 2131887097;
	public static final int 	permission_setting_guidedialog	= 2131886933;
	public static final int 	permission_gosetting	= 2131886927;
	public static final int 	permission_know	= 2131886931;

	static {
		// Runs once, when the class is first initialized, for example on the first read of a blank
		// field such as StringResources.sms. Each statement assigns a literal to a different final
		// field, so their order does not affect the result. Any new blank field declared above
		// needs exactly one assignment added here, or the class will not compile.
		account_phone	= 2131886117;
		caching_vcard_message	= 2131886195;
		caching_vcard_title	= 2131886196;
		cancel_export_confirmation_message	= 2131886260;
		cancel_import_confirmation_message	= 2131886262;
		cancel_vcard_import_or_export_failed	= 2131886263;
		composer_failed_to_get_database_infomation	= 2131886349;
		composer_has_no_exportable_contact	= 2131886350;
		composer_not_initialized	= 2131886351;
		config_export_vcard_type	= 2131886356;
		contactsList	= 2131886381;
		description_quick_contact_for	= 2131886442;
		dialog_new_contact_account	= 2131886453;
		dialog_sync_add	= 2131886456;
		directory_search_label	= 2131886476;
		display_all_contacts	= 2131886480;
		display_more_groups	= 2131886482;
		display_options_sort_by_family_name	= 2131886483;
		display_options_sort_by_given_name	= 2131886484;
		display_options_view_family_name_first	= 2131886486;
		display_options_view_given_name_first	= 2131886487;
		display_ungrouped	= 2131886490;
		display_warn_remove_ungrouped	= 2131886491;
		emailLabelsGroup	= 2131886507;
		eventLabelsGroup	= 2131886538;
		exporting_contact_failed_message	= 2131886544;
		exporting_contact_failed_title	= 2131886545;
		exporting_contact_list_message	= 2131886546;
		exporting_contact_list_title	= 2131886547;
		exporting_vcard_canceled_title	= 2131886548;
		exporting_vcard_filename	= 2131886549;
		exporting_vcard_finished_title	= 2131886550;
		exporting_vcard_finished_title_fallback	= 2131886551;
		fail_reason_could_not_initialize_exporter	= 2131886556;
		fail_reason_could_not_open_file	= 2131886557;
		fail_reason_error_occurred_during_export	= 2131886558;
		fail_reason_io_error	= 2131886559;
		fail_reason_low_memory_during_import	= 2131886560;
		fail_reason_no_exportable_contact	= 2131886561;
		fail_reason_not_supported	= 2131886562;
		fail_reason_too_many_vcard	= 2131886563;
		fail_reason_unknown	= 2131886564;
		full_name	= 2131886623;
		ghostData_company	= 2131886640;
		ghostData_title	= 2131886641;
		groupsLabel	= 2131886648;
		imLabelsGroup	= 2131886663;
		import_from_sim	= 2131886664;
		import_from_vcf_file	= 2131886667;
		importing_vcard_canceled_title	= 2131886668;
		importing_vcard_description	= 2131886669;
		importing_vcard_finished_title	= 2131886670;
		label_notes	= 2131886697;
		label_sip_address	= 2131886698;
		letter_tile_letter_font_family	= 2131886700;
		listAllContactsInAccount	= 2131886701;
		listCustomView	= 2131886702;
		listSingleContact	= 2131886703;
		list_filter_all_accounts	= 2131886705;
		list_filter_all_starred	= 2131886706;
		list_filter_customize	= 2131886707;
		list_filter_phones	= 2131886708;
		list_filter_single	= 2131886709;
		local_invisible_directory	= 2131886715;
		local_search_label	= 2131886716;
		menu_sync_remove	= 2131886750;
		missing_name	= 2131886775;
		missing_required_permission	= 2131886776;
		nameLabelsGroup	= 2131886817;
		name_family	= 2131886818;
		name_given	= 2131886819;
		name_middle	= 2131886820;
		name_phonetic	= 2131886821;
		name_phonetic_family	= 2131886822;
		name_phonetic_given	= 2131886823;
		name_phonetic_middle	= 2131886824;
		name_prefix	= 2131886825;
		name_suffix	= 2131886826;
		nfc_vcard_file_name	= 2131886836;
		nicknameLabelsGroup	= 2131886837;
		organizationLabelsGroup	= 2131886917;
		phoneLabelsGroup	= 2131886936;
		postalLabelsGroup	= 2131886953;
		postal_address	= 2131886954;
		postal_city	= 2131886955;
		postal_country	= 2131886956;
		postal_postcode	= 2131886957;
		postal_region	= 2131886958;
		postal_street	= 2131886959;
		progress_notifier_message	= 2131886995;
		reading_vcard_failed_title	= 2131887026;
		relationLabelsGroup	= 2131887059;
		savingDisplayGroups	= 2131887100;
		sms	= 2131887162;
		status_available	= 2131887199;
		status_away	= 2131887200;
		status_busy	= 2131887202;
		toast_text_copied	= 2131887249;
		user_profile_contacts_list_header	= 2131887284;
		vcard_export_request_rejected_message	= 2131887285;
		vcard_export_will_start_message	= 2131887286;
		vcard_export_will_start_message_fallback	= 2131887287;
		vcard_import_failed	= 2131887288;
		vcard_import_request_rejected_message	= 2131887289;
		vcard_import_will_start_message	= 2131887290;
		vcard_import_will_start_message_with_default_name	= 2131887291;
		vcard_unknown_filename	= 2131887292;
		// Assigned last, at 2131887311. This is the largest value in the class, and
		// abc_action_bar_home_description at 2131886082 is the smallest, so every field holds a
		// positive int between those two bounds.
		websiteLabelsGroup	= 2131887311;
	}
}
