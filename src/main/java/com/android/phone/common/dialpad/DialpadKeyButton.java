/*
 * Overrides setPressed, which the framework calls whenever the pressed state changes. Only real
 * transitions are passed on, to the single listener set with setOnPressedListener.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * One key of the dialpad: a container for the key's labels that reports each press and release
 * to its {@link OnPressedListener}.
 */
public class DialpadKeyButton extends FrameLayout {

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener onPressedListener;

    public DialpadKeyButton(Context context) {
        super(context);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        this.onPressedListener = onPressedListener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Read before calling super, because afterwards isPressed already returns the new value.
        // Repeated calls with the same state notify nobody.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && onPressedListener != null) {
            onPressedListener.onPressed(this, pressed);
        }
    }
}
