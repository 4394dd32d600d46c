/*
 * Feeds every touch event the RecyclerView sees to a GestureDetector, whose callbacks track the
 * row under the finger in targetChild. The row is found on down and shown pressed when the
 * detector reports a press. It is cleared on scroll, tap, a handled long press, up, cancel, or
 * when a child disallows intercepting. Since onInterceptTouchEvent always returns false, the
 * RecyclerView still scrolls and the rows still get their own touches. Subclasses receive the
 * clicks and long clicks, and are told when intercepting is disallowed.
 */
package com.prinono.callfree.external.widget.twowayviews.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into performItemClick and
 * performItemLongClick calls with the row, its adapter position and its id.
 */
public abstract class GestureTouchListener implements RecyclerView.OnItemTouchListener {

    private final RecyclerView hostView;
    private final GestureDetector gestureDetector;
    /**
     * Row under the current gesture, or null once the gesture has ended or been given up.
     */
    private View targetChild;

    public GestureTouchListener(RecyclerView hostView) {
        this.hostView = hostView;
        this.gestureDetector = new GestureDetector(hostView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                targetChild = GestureTouchListener.this.hostView.findChildViewUnder(e.getX(), e.getY());
                // A down outside any row leaves targetChild null, and every later callback then
                // does nothing.
                return targetChild != null;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (targetChild != null) {
                    targetChild.setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean handled = false;
                if (targetChild != null) {
                    targetChild.setPressed(false);
                    int position = GestureTouchListener.this.hostView.getChildAdapterPosition(targetChild);
                    // A row without a current adapter position gives no click.
                    if (position != RecyclerView.NO_POSITION) {
                        long id = GestureTouchListener.this.hostView.getChildItemId(targetChild);
                        handled = performItemClick(GestureTouchListener.this.hostView, targetChild, position, id);
                    }
                    targetChild = null;
                }
                return handled;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Any scroll of the finger cancels the press, so dragging the list never ends in a
                // click.
                if (targetChild != null) {
                    targetChild.setPressed(false);
                    targetChild = null;
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (targetChild == null) {
                    return;
                }
                int position = GestureTouchListener.this.hostView.getChildAdapterPosition(targetChild);
                // Long clicks are reported only when the RecyclerView itself is long-clickable.
                if (position != RecyclerView.NO_POSITION && GestureTouchListener.this.hostView.isLongClickable()) {
                    long id = GestureTouchListener.this.hostView.getChildItemId(targetChild);
                    // If the subclass does not handle the long press, the row stays pressed until
                    // up or cancel.
                    if (performItemLongClick(GestureTouchListener.this.hostView, targetChild, position, id)) {
                        targetChild.setPressed(false);
                        targetChild = null;
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector runs first, so that on ACTION_UP onSingleTapUp still sees targetChild
        // before it is cleared below.
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && targetChild != null) {
            targetChild.setPressed(false);
            targetChild = null;
        }
        // Never intercepts, so the gesture stays with the RecyclerView and its children.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child claiming the gesture ends the pending press, so no click follows.
        if (disallowIntercept && targetChild != null) {
            targetChild.setPressed(false);
            targetChild = null;
        }
        onDisallowInterceptChanged(disallowIntercept);
    }

    abstract boolean performItemClick(RecyclerView parent, View view, int position, long id);

    abstract boolean performItemLongClick(RecyclerView parent, View view, int position, long id);

    public abstract void onDisallowInterceptChanged(boolean isDisallowed);
}
