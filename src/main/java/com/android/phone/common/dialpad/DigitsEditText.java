/*
 * Keeps the soft keyboard away from the dialpad's number field. The constructor stops focus alone
 * from opening it, and after every focus change and every touch it is hidden again. The base class
 * still handles cursor placement and text sizing.
 */
package com.android.phone.common.dialpad;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.android.phone.common.widget.ResizingTextEditText;

/**
 * The dialpad's number field: typed with the dialpad keys, never with the soft keyboard; its text
 * shrinks to fit.
 */
public class DigitsEditText extends ResizingTextEditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        hideSoftInput();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = super.onTouchEvent(event);
        // A tap moves the cursor but must not bring up the keyboard.
        hideSoftInput();
        return ret;
    }

    /**
     * Hides only when the input method is currently serving this view, so another field's keyboard
     * is left alone.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }
}
