/*
 * Holds the resource entry names that a keyboard theme package is looked up by, and builds the key
 * background selector from that package's drawables. getKeyBackground asks ThemeCompatUtil for the
 * current theme package, read from settings, once per state, then resolves each drawable by entry
 * name inside that package. One state, the empty key, uses this app's own transparent drawable
 * instead of a themed one, so that state looks the same whichever theme is selected.
 */
package com.common.theme;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;

import com.textfun.text.free.call.R;

/**
 * Only static members; the constants are bare entry names, and ThemeCompatUtil's getters add the
 * package and resource type in front of them.
 */
public class GoKeyboard {

	/**
	 * Each value must match the theme package's entry name exactly, because lookups go through
	 * Resources.getIdentifier by name and a mismatch resolves to id 0.
	 */
	public static final String COLOR_CANDIDATE_NORMAL = "candidate_normal";
	public static final String COLOR_HINT_LABEL = "hint_label_color";
	public static final String COLOR_KEYTEXT_123_COLOR = "keyText123Color";
	public static final String COLOR_KEYTEXTCOLOR = "keyTextColor";
	public static final String COLOR_KEY_PREVIEW_TEXT_COLOR = "key_preview_text_color";
	public static final String COLOR_GESTURE_TRAIL = "gesture_trail_color";

	/**
	 * Entry names for the bottom button bar of the emoji container, normal and selected.
	 */
	public static final String COLOR_EMOJI_CONTAINER_BOTTOM_BG = "key_bottom_button_bg_color";
	public static final String COLOR_EMOJI_CONTAINER_BOTTOM_BTN_SELECTED_BG = "key_bottom_button_bg_selected_color";

	/**
	 * Drawable entry names; the btn_keyboard_key ones are the names getKeyBackground passes to
	 * ThemeCompatUtil.getDrawable.
	 */
	public static final String KEYBOARD_BACKGROUND = "background";
	public static final String KEYBOARD_KEYBOARD_KEY_FEEDBACK_BACKGROUND = "keyboard_key_feedback_background";
	public static final String KEYBOARD_POPUP_PANEL_BACKGROUND = "keyboard_popup_panel_background";
	public static final String KEYBOARD_KEYBOARD_SUGGEST_STRIP = "keyboard_suggest_strip";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_ACTION_NORMAL = "btn_keyboard_key_regular_action_bg";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_ACTION_PRESSED = "btn_keyboard_key_regular_action_bg_pressed";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_FUNC_NORMAL = "btn_keyboard_key_func_normal";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_FUNC_PRESSED = "btn_keyboard_key_func_pressed";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED = "btn_keyboard_key_pressed";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL = "btn_keyboard_key_normal";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_ON = "btn_keyboard_key_normal_on";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_OFF = "btn_keyboard_key_normal_off";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_ON = "btn_keyboard_key_pressed_on";
	public static final String KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_OFF = "btn_keyboard_key_pressed_off";
	public static final String KEYBOARD_SYM_KEYBOARD_BACK_MAIN = "sym_keyboard_back_main";
	public static final String KEYBOARD_SYM_KEYBOARD_SEARCH = "sym_keyboard_search";
	public static final String KEYBOARD_SYM_KEYBOARD_DELETE = "sym_keyboard_delete";
	public static final String KEYBOARD_SYM_KEYBOARD_SETUP = "sym_keyboard_setup";
	public static final String KEYBOARD_SYM_KEYBOARD_MIC = "sym_keyboard_mic";

	/**
	 * Symbol drawable names for the shift, emoji, language, space and return keys.
	 */
	public static final String KEYBOARD_SYM_KEYBOARD_SHIFT = "sym_keyboard_shift";
	public static final String KEYBOARD_SYM_KEYBOARD_SHIFT_LOCKED = "sym_keyboard_shift_locked";
	public static final String KEYBOARD_SYM_KEYBOARD_EMOJI = "sym_keyboard_emoji";
	public static final String KEYBOARD_SYM_KEYBOARD_LANGUAGE_SWITCH = "sym_keyboard_language_switch";
	public static final String KEYBOARD_SYM_KEYBOARD_SPACE = "sym_keyboard_space";
	public static final String KEYBOARD_SYM_KEYBOARD_RETURN = "sym_keyboard_return";
	public static final String KEYBOARD_TOPMENU_VOICE = "topmenu_voice";

	/**
	 * Entry name for a theme preview image.
	 */
	public static final String KEYBOARD_THEME_PREVIEW = "preview_img";

	/**
	 * Builds a new selector on every call, with no caching, so each call does ten package lookups
	 * and ten drawable loads.
	 */
	public static StateListDrawable getKeyBackground(Context context) {
		// StateListDrawable picks the first added entry whose states are all present on the view,
		// so the order below runs from the most specific to the least specific.
		StateListDrawable drawable = new StateListDrawable();
		// Single-state keys pressed: this must come before the plain state_single entry, or a
		// pressed single key would match that entry first and never show the pressed look.
		drawable.addState(new int[] { android.R.attr.state_single, android.R.attr.state_pressed },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_FUNC_PRESSED));
		// Single-state key at rest; the func_normal drawable.
		drawable.addState(new int[] { android.R.attr.state_single },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_FUNC_NORMAL));

		// Active keys use the action drawables, pressed first for the same first-match reason.
		drawable.addState(new int[] { android.R.attr.state_active,
						android.R.attr.state_pressed },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_ACTION_PRESSED));
		drawable.addState(new int[] { android.R.attr.state_active },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_ACTION_NORMAL));
		// Checkable keys have four entries. With checked and pressed both set, the key matches
		// this entry, pressed_on. With only pressed, it falls through to pressed_off. With only
		// checked, it gets normal_on, and otherwise normal_off.
		drawable.addState(new int[] { android.R.attr.state_checkable,
						android.R.attr.state_checked, android.R.attr.state_pressed },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_ON));
		drawable.addState(new int[] { android.R.attr.state_checkable,
						android.R.attr.state_pressed },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_PRESSED_OFF));
		// Placed after both pressed entries, so a checked key that is pressed still shows
		// pressed_on rather than normal_on.
		drawable.addState(new int[] { android.R.attr.state_checkable,
						android.R.attr.state_checked },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_ON));
		// Checkable, neither checked nor pressed.
		drawable.addState(new int[] { android.R.attr.state_checkable },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_NORMAL_OFF));
		// Comes from this app's resources, not the theme package, so keys in the empty state stay
		// transparent under any theme.
		drawable.addState(new int[]{android.R.attr.state_empty},
				context.getResources().getDrawable(R.drawable.btn_keyboard_transparent));
		// Generic pressed key. It sits after all the more specific entries, so a single, active or
		// checkable key that is pressed never reaches it.
		drawable.addState(new int[] { android.R.attr.state_pressed },
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_PRESSED));
		// An empty state array matches any state set, so this default must stay last; any entry
		// added after it would never be chosen.
		drawable.addState(new int[] {},
						ThemeCompatUtil.getDrawable(context, ThemeCompatUtil
								.getGoThemePkg(context),
								GoKeyboard.KEYBOARD_BTN_KEYBOARD_KEY_NORMAL));

		return drawable;
	}

}
