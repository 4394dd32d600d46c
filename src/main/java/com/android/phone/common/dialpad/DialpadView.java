/*
 * Animates each direct child of the layout, treated as a row, from 24dp lower and fully
 * transparent into place. Rows start in child order, each delayed a little more than the one
 * before.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * The dialpad: the number fields and the rows of keys, with an entrance animation.
 */
public class DialpadView extends LinearLayout {

    private static final int SHOW_DURATION_MS = 250;
    private static final int ROW_DELAY_MS = 30;

    public DialpadView(Context context) {
        super(context);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Slides the rows up into place one after the other while they fade in.
     */
    public void animateShow() {
        float offset = 24 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Cancelling first makes a repeat call restart every row from hidden rather than from
            // mid-animation.
            row.animate().cancel();
            row.setAlpha(0f);
            row.setTranslationY(offset);
            // Row i waits i × 30 ms and then runs for 250 ms; with 4 rows at density 2, each row
            // starts 48 px low and the last one finishes at 340 ms.
            row.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay((long) i * ROW_DELAY_MS)
                    .setDuration(SHOW_DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }
}
