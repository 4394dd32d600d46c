/*
 * Inner container of the floating call button that turns each touch event reaching its own
 * onTouchEvent into a click callback, then runs the normal RelativeLayout handling.
 */
package com.prinono.callfree.external.widget.callfloatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CallFloatDragLayout extends RelativeLayout {

    private OnDragViewClickListener dragListener;

    public CallFloatDragLayout(Context context) {
        super(context);
    }

    public CallFloatDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearListener() {
        dragListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The button's touch listener consumes drags, so only a tap-like release gets here.
        // clearListener stops any further calls.
        if (dragListener != null) {
            dragListener.onDragClick(CallFloatDragLayout.this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnDragViewClickListener(
            OnDragViewClickListener dragListener) {
        this.dragListener = dragListener;
    }

    public interface OnDragViewClickListener {
        void onDragClick(View v);
    }

}
