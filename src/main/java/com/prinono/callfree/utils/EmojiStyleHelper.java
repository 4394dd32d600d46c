/*
 * Reads the stored emoji style from SettingsStore as a string and parses it to an int; with no
 * stored value the default "0" gives style 0.
 */
package com.prinono.callfree.utils;

import android.content.Context;

import com.prinono.callfree.util.SettingsStore;

/**
 * The emoji style the user picked (kbd_emoji_style, written by EmojiStyleFragment).
 */
public final class EmojiStyleHelper {

    private EmojiStyleHelper() {
    }

    public static int getStyle(Context context) {
        return Integer.parseInt(SettingsStore.getInstance().getString("kbd_emoji_style", "0"));
    }
}
