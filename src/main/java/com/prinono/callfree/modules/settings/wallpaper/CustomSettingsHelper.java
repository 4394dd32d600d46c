/*
 * Holds the preference keys that make up the custom message appearance, builds sample message
 * views for previews, and recomputes the stored flag saying whether any custom appearance setting
 * is in effect. updateCustomSettingsFlag reads each appearance setting from SettingsStore and
 * writes pref_key_use_custom_settings, which MessageBubbleAdapter reads to decide whether to style
 * bubbles at all.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.content.Context;

import com.prinono.callfree.modules.msg.ui.SmsComposeView;
import com.prinono.callfree.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class CustomSettingsHelper {

    /**
     * Twelve keys, filled once when the class loads; the last one is the flag that
     * updateCustomSettingsFlag writes, not an appearance value.
     */
    public static final List<String> customSettingKeys = new ArrayList<>();

    static {
        customSettingKeys.clear();
        customSettingKeys.add("pref_key_message_portrait_bg");
        customSettingKeys.add("pref_bubble_background_color");
        customSettingKeys.add("pref_compose_send_text_sms_color");
        customSettingKeys.add("pref_rece_bubble_background_color");
        customSettingKeys.add("pref_bubble_style_index");
        customSettingKeys.add("pref_compose_rece_text_sms_color");
        customSettingKeys.add("pref_key_rece_select_font_file");
        customSettingKeys.add("pref_key_rece_use_app_font");
        customSettingKeys.add("pref_key_use_app_font");
        customSettingKeys.add("pref_key_select_font_file");
        customSettingKeys.add("pref_compose_send_text_size");
        customSettingKeys.add("pref_key_use_custom_settings");
    }

    /**
     * The two preview builders differ only in the position value passed on: 1 here, 2 for the
     * secondary item.
     */
    protected static SmsComposeView createPrimaryMessageItem(Context context, String msgText) {
        return createMessageItem(context, msgText, 1);
    }
    private static SmsComposeView createMessageItem(Context context, String msgText, int pos) {
        // Each preview is an unlocked view of type "sms" with id -1L that carries nothing but the
        // given body text.
        SmsComposeView smsComposeView = new SmsComposeView(context, "sms", -1L, pos);
        smsComposeView.setBody(msgText);
        smsComposeView.setLocked(false);
        return smsComposeView;
    }

    protected static SmsComposeView createSecondaryMessageItem(Context context, String receText) {
        return createMessageItem(context, receText, 2);
    }

    // The setting named by key is left out; any other stored setting turns custom settings on.
    public static void updateCustomSettingsFlag(Context context, String key) {
        // Settings are checked in a fixed order, and the first stored one stops all later reads.
        // "Set" means a non-null string, an int other than -1 or a float other than -1. Example:
        // key is "pref_bubble_style_index" and only a bubble style of 3 is stored. That check is
        // skipped, every other check finds its sentinel, and the flag becomes false.
        boolean useCustom = false;
        if (!"pref_key_message_portrait_bg".equals(key) &&
                SettingsStore.getInstance().getString("pref_key_message_portrait_bg", null) != null) {
            useCustom = true;
        }

        if (!useCustom) {
            if (!"pref_bubble_background_color".equals(key) &&
                    SettingsStore.getInstance().getInt("pref_bubble_background_color", -1) !=-1){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_compose_send_text_sms_color".equals(key) &&
                    SettingsStore.getInstance().getInt("pref_compose_send_text_sms_color", -1) !=-1){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_rece_bubble_background_color".equals(key) &&
                    SettingsStore.getInstance().getInt("pref_rece_bubble_background_color", -1) !=-1){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_compose_rece_text_sms_color".equals(key) &&
                    SettingsStore.getInstance().getInt("pref_compose_rece_text_sms_color", -1) !=-1){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_bubble_style_index".equals(key) &&
                    SettingsStore.getInstance().getInt("pref_bubble_style_index", -1) !=-1){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_key_rece_use_app_font".equals(key) &&
                    SettingsStore.getInstance().getString("pref_key_rece_use_app_font", null) !=null){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_key_rece_select_font_file".equals(key) &&
                    SettingsStore.getInstance().getString("pref_key_rece_select_font_file", null) !=null){
                useCustom = true;
            }
        }

        if (!useCustom) {
            if (!"pref_key_use_app_font".equals(key) &&
                    SettingsStore.getInstance().getString("pref_key_use_app_font", null) !=null){
                useCustom = true;
            }
        }
        if (!useCustom) {
            if (!"pref_key_select_font_file".equals(key) &&
                    SettingsStore.getInstance().getString("pref_key_select_font_file", null) !=null){
                useCustom = true;
            }
        }

        if (!useCustom) {
            // Written the other way round from the checks above: the empty branch covers the
            // excluded key or an unset size. Only a stored size other than exactly -1 sets the
            // flag.
            if ("pref_compose_send_text_size".equals(key) ||
                    SettingsStore.getInstance().getFloat("pref_compose_send_text_size", -1) == -1){

            } else {
                useCustom = true;
            }
        }

        // Written on every call, so a false result overwrites an earlier true.
        SettingsStore.getInstance().putBoolean("pref_key_use_custom_settings", useCustom);
    }
}
