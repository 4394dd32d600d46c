/*
 * Reports the soft keyboard showing and hiding for an activity. On each global layout it compares
 * the decor view's visible frame height with the last stored height. A drop of more than 200
 * pixels is reported as shown, with the drop as the height. A rise of more than 200 is reported as
 * hidden, with 0. attach creates the monitor and then sets its listener, and the layout listener
 * stays registered afterwards.
 */
package com.prinono.callfree.modules.misc;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityMonitor {

    private View decorView;
    /**
     * Zero means no baseline yet. The value is updated only on a first layout or on a reported
     * change.
     */
    int previousHeight;
    private KeyboardHeightListener listener;

    public KeyboardVisibilityMonitor(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);

                    int currentHeight = rect.height();

                    if (previousHeight == 0) {
                        previousHeight = currentHeight;
                        return;
                    }
                    if (previousHeight == currentHeight) {
                        return;
                    }

                    //KeyBoard is  visible
                    if (previousHeight - currentHeight > 200) {
                        if (listener != null) {
                            listener.onKeyboardHeightChanged(true, previousHeight - currentHeight);
                        }
                        previousHeight = currentHeight;
                        return;
                    }

                    //KeyBoard is hide
                    if (currentHeight - previousHeight > 200) {
                        if (listener != null) {
                            listener.onKeyboardHeightChanged(false, 0);
                        }
                        previousHeight = currentHeight;
                    }
                }catch (Exception e){

                }

                }
        });
    }

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(boolean show, int currentHeightRange);
    }

    public static void attach(Activity activity, KeyboardHeightListener listener) {
        new KeyboardVisibilityMonitor(activity).setListener(listener);
    }

    private void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }
}
