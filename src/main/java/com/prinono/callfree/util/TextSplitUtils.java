/*
 * Parses strings of the form "primary|display", where each part holds hexadecimal code points,
 * possibly comma-separated, into code points or decoded text. getDisplayText and getPrimaryText
 * pick the second or first field, and the decoders build text by appending each parsed code point.
 */
package com.prinono.callfree.util;

import android.text.TextUtils;

/**
 * Utility functions.
 */
public final class TextSplitUtils {

    /**
     * The -1 limit keeps trailing empty fields, so "41|" splits into "41" and "" and falls back to
     * "41"; text without a pipe is returned unchanged.
     */
    public static String getDisplayText(String orig) {
        String[] splits = orig.split( "\\|" , -1);
        if (splits.length > 1) {
            if (!TextUtils.isEmpty(splits[1])) {
                return splits[1];
            } else {
                return splits[0];
            }
        } else {
            return orig;
        }
    }


    public static String getPrimaryText(String orig) {
        String[] splits = orig.split( "\\|" , -1);
        if (splits.length > 1) {
                return splits[0];
        } else {
            return orig;
        }
    }

    /**
     * Example: "41" gives 65. A display part holding a comma gives -4 instead; text that is not
     * hex throws NumberFormatException.
     */
    public static int parseHexCodePoint(String text) {
        final String unpacked = getDisplayText(text);
        final int comma = unpacked.indexOf(',');
        if (comma < 0) {
            return Integer.parseInt(unpacked, 16);
        } else {
            return -4;
        }
    }

    public static String decodeCodePoints(String text) {
        final String primaryPacked = getPrimaryText(text);
        final StringBuilder result = new StringBuilder();
        final String[] codePointStrings = primaryPacked.split(",");
        for (int i = 0; i < codePointStrings.length; i++) {
            int codePoint = Integer.parseInt(codePointStrings[i], 16);
            result.appendCodePoint(codePoint);
        }
        return result.toString();
    }

    /**
     * Reads the display field, while decodeCodePoints reads the primary one; a single code point
     * gives null, and "41,42" gives "AB".
     */
    public static String decodeCodePointsOrNull(String text) {
        final String unpacked = getDisplayText(text);
        final int comma = unpacked.indexOf(',');
        if (comma < 0) {
            return null;
        } else {
            final StringBuilder result = new StringBuilder();
            final String[] codePointStrings = unpacked.split(",");
            for (int i = 0; i < codePointStrings.length; i++) {
                int codePoint = Integer.parseInt(codePointStrings[i], 16);
                result.appendCodePoint(codePoint);
            }
            return result.toString();
        }
    }
}
