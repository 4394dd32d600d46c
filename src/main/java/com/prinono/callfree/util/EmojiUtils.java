/*
 * Maps emoji code points to asset image paths and back, loads style images into views, and keeps
 * the stored emoji style version in step with the colour emoji plugin. All methods are static; the
 * only state they share is the settings key emoji_one_style_version and the plugin package name.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.widget.ImageView;

import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiDrawableLoader;

import app.util.SystemUtil;

/**
 * Emoji helpers shared by the keyboard panels, the style settings and the country flags.
 * <p>
 * The art and symbol lists are encrypted resources whose cipher name and key are not part of the
 * project. keyBytes (the cipher name) is therefore empty, and the lists that need it stay
 * unavailable: ArtView shows no art pages and SymbolView only its recents. encodeEmojiPng and
 * extractEmojiId only name an emoji image and read its id back; they hold no key.
 */
public final class EmojiUtils {

    /**
     * The package whose installed version code is copied into emoji_one_style_version.
     */
    private static final String COLOR_EMOJI_PKG = "com.emojifamily.emoji.keyboard.style.coloremoji";

    /** Name of the cipher for the encrypted art and symbol lists: not available. */
    public static final byte[] keyBytes = new byte[0];

    private EmojiUtils() {
    }

    /** The asset path of the image for one code point, e.g. 0x1f600 gives "emoji/1f600.png". */
    public static String encodeEmojiPng(Context context, int codePoint) {
        // The context is not used. The hex is lower case with no leading zeros, so 0x2764 gives
        // "emoji/2764.png".
        return "emoji/" + Integer.toHexString(codePoint) + ".png";
    }

    /** The emoji id (hex code point) of an image path made by encodeEmojiPng. */
    public static String extractEmojiId(Context context, String path) {
        // Takes the text after the last '/', or the whole path when it has none, then cuts at the
        // first '.'. So "emoji/1f600.png" gives "1f600", and "1f600" stays as it is. path must not
        // be null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Shows the emoji image for a code point string (such as a flag) in the view; the view is
     * cleared when the current emoji style has no image for it.
     */
    public static void setEmojiImage(Context context, String codePoint, ImageView view) {
        // A null drawable from the loader leaves the view empty.
        view.setImageDrawable(EmojiDrawableLoader.getInstance(context).getDrawable(codePoint));
    }

    /**
     * Brings emoji_one_style_version in line with the installed colour emoji plugin, as ArtReceiver
     * does when the plugin is added, replaced or removed.
     */
    public static void syncEmojiStyleVersion(Context context) {
        // A version code above 0 counts as the plugin being installed.
        int version = SystemUtil.getVersionCode(context, COLOR_EMOJI_PKG);
        SettingsStore store = SettingsStore.getInstance();
        if (version > 0) {
            // Writes only when the stored value differs, so repeated syncs do not rewrite the
            // setting.
            if (store.getInt("emoji_one_style_version", 0) != version) {
                store.putInt("emoji_one_style_version", version);
            }
        } else if (store.contains("emoji_one_style_version")) {
            // With the plugin gone the key is removed rather than set to 0, and only when it is
            // present.
            store.remove("emoji_one_style_version");
        }
    }
}
