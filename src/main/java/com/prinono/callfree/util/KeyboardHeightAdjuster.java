/*
 * Keeps a view's layout height equal to the bottom edge of the window's visible display frame, so
 * the view shrinks when that frame does, for example when a soft keyboard opens. attach() builds
 * an instance whose global-layout listener measures again on every layout pass.
 */
package com.prinono.callfree.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class KeyboardHeightAdjuster {

    private View view;
    private int lastVisibleHeight;
    private ViewGroup.LayoutParams layoutParams;

    private KeyboardHeightAdjuster(View view) {
        if (view != null) {
            this.view = view;
            this.view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            adjustLayoutHeight();
                        }
                    });
            layoutParams = this.view.getLayoutParams();
        }
    }

    public static void attach(View view) {
        new KeyboardHeightAdjuster(view);
    }

    private int getVisibleBottom() {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.bottom;
    }

    private void adjustLayoutHeight() {
        int currentVisibleHeight = getVisibleBottom();

        // requestLayout starts another layout pass and another callback; with the stored value
        // already updated, that second callback changes nothing.
        if (currentVisibleHeight != lastVisibleHeight) {
            layoutParams.height = currentVisibleHeight;
            view.requestLayout();
            lastVisibleHeight = currentVisibleHeight;
        }
    }
}
