/*
 * Attaches one click helper per RecyclerView, stored as a view tag, which sends item taps and long
 * presses found by a GestureTouchListener subclass to listeners the caller sets. attach() reuses
 * the tagged instance, so repeated calls don't register a second touch listener. The constructor
 * adds the gesture listener to the RecyclerView. The inner class reads the outer listener fields
 * at dispatch time, so listeners can be set or replaced after attaching.
 */
package com.prinono.callfree.external.widget.twowayviews.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.textfun.text.free.call.R;

public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private final ItemClickGestureListener touchListener;

    /**
     * Private so that instances come only through attach(), which also stores the tag that later
     * lookups depend on.
     */
    private ItemClickSupport(RecyclerView view) {
        this.recyclerView = view;
        this.touchListener = new ItemClickGestureListener(view);
        this.recyclerView.addOnItemTouchListener(this.touchListener);
    }

    /**
     * Looks up the tagged instance first and builds and tags a new one only when none is found, so
     * attaching the same view twice returns the same object.
     */
    public static ItemClickSupport attach(RecyclerView view) {
        ItemClickSupport i = get(view);
        if (i == null) {
            i = new ItemClickSupport(view);
            view.setTag(R.id.twowayview_item_click_support, i);
        }
        return i;
    }

    /**
     * Returns null for a null view or a view never attached; if something else is stored under the
     * same tag id, the cast throws.
     */
    public static ItemClickSupport get(RecyclerView view) {
        return view == null ? null : (ItemClickSupport) view.getTag(R.id.twowayview_item_click_support);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Turns long-clicking on for the RecyclerView when a listener is set; the flag stays on even
     * if the listener is later set to null.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        if (!this.recyclerView.isLongClickable()) {
            this.recyclerView.setLongClickable(true);
        }
        this.longClickListener = listener;
    }

    public static interface OnItemClickListener {
        public void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public static interface OnItemLongClickListener {
        public boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    private class ItemClickGestureListener extends GestureTouchListener {
        ItemClickGestureListener(RecyclerView view) {
            super(view);
        }

        @Override
        boolean performItemClick(RecyclerView recyclerView, View itemView, int position, long itemId) {
            // Returns true only when a click listener exists, after playing a sound effect on the
            // item view; returning false leaves the tap unhandled for the base listener.
            if (ItemClickSupport.this.clickListener != null) {
                itemView.playSoundEffect(0);
                ItemClickSupport.this.clickListener.onItemClick(recyclerView, itemView, position, itemId);
                return true;
            } else {
                return false;
            }
        }

        @Override
        boolean performItemLongClick(RecyclerView recyclerView, View itemView, int position, long itemId) {
            // The long-press result comes from the listener itself, so it decides whether the
            // press counts as handled; haptic feedback is performed before the call even if it
            // then returns false.
            if (ItemClickSupport.this.longClickListener != null) {
                itemView.performHapticFeedback(0);
                return ItemClickSupport.this.longClickListener.onItemLongClick(recyclerView, itemView, position, itemId);
            } else {
                return false;
            }
        }

        /**
         * Left empty, so a child's request to stop interception has no effect on this listener.
         */
        @Override
        public void onDisallowInterceptChanged(boolean isDisallowed) {
        }
    }
}
