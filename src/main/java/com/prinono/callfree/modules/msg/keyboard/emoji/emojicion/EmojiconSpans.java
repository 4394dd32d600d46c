/*
 * Turns emoji characters in a Spannable into image spans of a given pixel size. The range pass
 * clears every existing EmojiconSpan, then walks the text one code point at a time. It looks for
 * an image by the code point's hex name, by a digit, '*' or '#' followed by U+20E3, or by a pair
 * of regional indicators matched against the emoji_eight_flags string array. Each match becomes a
 * span over the chars it consumed, and the walk resumes after them. A style value of 2 turns the
 * whole pass off.
 */
package com.prinono.callfree.modules.msg.keyboard.emoji.emojicion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.modules.msg.keyboard.emoji.EmojiDrawableLoader;
import com.prinono.callfree.util.TextSplitUtils;

public final class EmojiconSpans {

    public static void applyEmojicons(Context context, Spannable spannable,
                                      int emojiconSize, int emojiStyle) {
        // A length of -1 makes the pass run to the end of the text.
        applyEmojiconsRange(context, spannable, emojiconSize, 0, -1, emojiStyle);
    }

    public static void applyEmojiconsRange(Context context, Spannable spannable,
                                           int emojiconSize, int start, int length, int emojiStyle) {
        // Returning here leaves any spans from an earlier pass in place, because removal happens
        // further down.
        if (emojiStyle == 2) {
            return;
        }

        int end = 0;
        end = spannable.length();

        // The range is clamped to the text: start 3 with length 5 on a 20-char text gives end 8,
        // while length 30 or a negative length keeps end at 20.
        if (length >= 0 && length < end - start) {
            end = start + length;
        }

        // Spans are cleared over the whole text, not only the scanned range, so spans outside
        // start..end are dropped too.
        EmojiconSpan[] spans = spannable.getSpans(0, spannable.length(),
                EmojiconSpan.class);
        for (int i = 0; i < spans.length; i++) {
            spannable.removeSpan(spans[i]);
        }

        // The flag list is read from this app's package by default; styles 3 and 5 read it from
        // the package named in the literal instead.
        String checkResPre = context.getPackageName();
        if (emojiStyle == 3) {
            checkResPre = "com.emojifamily.emoji.keyboard.font.twitteremoji";
        } else if (emojiStyle == 5) {
            checkResPre = "com.emojifamily.emoji.keyboard.style.coloremoji";
        }

        String[] eightFlags = ThemeCompatUtil.getStringArray(context, checkResPre, "emoji_eight_flags");

        int codePoint;
        int count = 0;
        while (start < end) {
            codePoint = Character.codePointAt(spannable, start);
            count = Character.charCount(codePoint);
            // U+1F1E6..U+1F1FF holds the regional indicators that pair up into flags
            boolean isFlag = codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF;

            Drawable drawable = null;
            if (codePoint > 255 && !isFlag) {
                // The key is lowercase hex without padding, so U+1F600 is looked up as 1f600; code
                // points up to 255 and regional indicators skip this lookup.
                String simpleHex = Integer.toHexString(codePoint);
                drawable = EmojiDrawableLoader.getInstance(context).getDrawable(simpleHex);
            }

            // Reached by code points with no direct image, by Latin-1 characters and by every
            // regional indicator.
            if (drawable == null) {
                int start2 = start + count;
                // A combining sequence needs the next code point to lie inside the scanned range.
                if (start2 < end) {
                    int next = Character.codePointAt(spannable, start2);

                    // U+20E3 combining enclosing keycap after a digit, '*' or '#'
                    if (next == 0x20E3) {
                        int nextCount = Character.charCount(next);

                        switch (codePoint) {
                            case '0':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe837");
                                break;
                            case '1':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe82e");
                                break;
                            case '2':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe82f");
                                break;
                            case '3':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe830");
                                break;
                            case '4':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe831");
                                break;
                            case '5':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe832");
                                break;
                            case '6':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe833");
                                break;
                            case '7':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe834");
                                break;
                            case '8':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe835");
                                break;
                            case '9':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe836");
                                break;
                            case '*':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe62b");
                                break;
                            case '#':
                                drawable = EmojiDrawableLoader.getInstance(context).getDrawable("fe82c");
                                break;
                            default:
                                // Any other base before U+20E3 gets no image and consumes only its
                                // own chars, so the keycap mark is handled on the next iteration.
                                nextCount = 0;
                                break;
                        }
                        // For example, "5" followed by U+20E3 gives count 2, so one span covers
                        // both chars.
                        count += nextCount;
                    } else {
                        // Regional indicators are supplementary, so prefix is 2 when the next code
                        // point is a flag's second half.
                        int prefix = Character.charCount(next);
                        if (isFlag) {
                            for (String eight : eightFlags) {
                                if (TextUtils.isEmpty(eight)) {
                                    continue;
                                }

                                // An entry is used only when TextSplitUtils.getDisplayText yields
                                // two non-empty comma-separated fields; the image id is the part
                                // of the raw entry before the first '|'.
                                String nihaces = TextSplitUtils.getDisplayText(eight);
                                if (TextUtils.isEmpty(nihaces) || nihaces.indexOf(',') < 0) {
                                    continue;
                                }

                                String[] twoFlags = nihaces.split(",");
                                if (twoFlags == null || twoFlags.length < 2) {
                                    continue;
                                }

                                String[] emojiInfo = eight.split("\\|", -1);
                                String emojiId = null;
                                if (emojiInfo != null && emojiInfo.length >= 1) {
                                    emojiId = emojiInfo[0];
                                }

                                if (TextUtils.isEmpty(twoFlags[0]) || TextUtils.isEmpty(twoFlags[1])) {
                                    continue;
                                }

                                // A field that is not hex makes parseInt throw
                                // NumberFormatException out of this method.
                                int one = Integer.parseInt(twoFlags[0], 16);
                                int two = Integer.parseInt(twoFlags[1], 16);
                                // The first matching entry wins; for example, indicators U+1F1FA
                                // then U+1F1F8 match an entry whose fields parse to 1F1FA and
                                // 1F1F8.
                                if (codePoint == one && next == two && !TextUtils.isEmpty(emojiId)) {
                                    drawable = EmojiDrawableLoader.getInstance(context).getDrawable(emojiId);
                                    break;
                                }
                            }
                        } else {
                            prefix = 0;
                        }
                        // After a flag indicator the following code point is consumed even when no
                        // entry matched, so a pair of indicators is stepped over as a unit.
                        count += prefix;
                    }
                }
            }

            if (drawable != null) {
                // The span's end includes any keycap mark or second flag indicator counted above.
                spannable.setSpan(new EmojiconSpan(context, drawable, emojiconSize),
                        start, start + count,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start += count;
        }
    }
}
