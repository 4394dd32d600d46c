/*
 * Holds three drawable tables for chat bubbles (normal, send and receive) and reads the user's
 * chosen bubble style from settings. All three tables list the same nine styles in the same order,
 * so one index selects matching drawables in each of them.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.content.Context;

import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

public class BubbleStyleResources {
    /**
     * The order here is not numeric (02, 09, 05, …). sendBubbleIds and receiveBubbleIds repeat it,
     * so a stored index means the same style in all three arrays.
     */
    public static final int[] normalBubbleIds = new int[] {
            R.drawable.ic_bubble_style_02,
            R.drawable.ic_bubble_style_09,
            R.drawable.ic_bubble_style_05,
            R.drawable.ic_bubble_style_04,
            R.drawable.ic_bubble_style_06,
            R.drawable.ic_bubble_style_03,
            R.drawable.ic_bubble_style_01,
            R.drawable.ic_bubble_style_08,
            R.drawable.ic_bubble_style_07,};

    public static final int[] sendBubbleIds = new int[] {
            R.drawable.ic_bubble_style_02_send,
            R.drawable.ic_bubble_style_09_send,
            R.drawable.ic_bubble_style_05_send,
            R.drawable.ic_bubble_style_04_send,
            R.drawable.ic_bubble_style_06_send,
            R.drawable.ic_bubble_style_03_send,
            R.drawable.ic_bubble_style_01_send,
            R.drawable.ic_bubble_style_08_send,
            R.drawable.ic_bubble_style_07_send,};

    public static final int[] receiveBubbleIds = new int[] {
            R.drawable.ic_bubble_style_02_receive,
            R.drawable.ic_bubble_style_09_receive,
            R.drawable.ic_bubble_style_05_receive,
            R.drawable.ic_bubble_style_04_receive,
            R.drawable.ic_bubble_style_06_receive,
            R.drawable.ic_bubble_style_03_receive,
            R.drawable.ic_bubble_style_01_receive,
            R.drawable.ic_bubble_style_08_receive,
            R.drawable.ic_bubble_style_07_receive,};

    /**
     * Reads the saved index under "pref_bubble_style_index". A missing value comes back as -1 and
     * is mapped to 0, the first style in the tables. Any other stored number is returned
     * unchanged, with no range check against the nine entries.
     */
    public static int getBubbleStyleIndex(Context context) {
        int bubbleStyleIndex = SettingsStore.getInstance().getInt("pref_bubble_style_index", -1);
        return bubbleStyleIndex == -1 ? 0 : bubbleStyleIndex;
    }

}
