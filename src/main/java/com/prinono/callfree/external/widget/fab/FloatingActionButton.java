/*
 * Adds a list-scroll hook to the Material floating action button: the button hides while the list
 * scrolls towards later rows and shows again when it scrolls back. attachToListView installs one
 * scroll listener that first forwards every event to the optional scrollListener. It then compares
 * the first visible row and that row's top offset with the values from the previous event.
 * Visibility changes only on a real switch, so the StateCallback fires once per change of
 * direction.
 */
package com.prinono.callfree.external.widget.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prinono.callfree.external.views.StateCallback;

/**
 * A Material floating action button that hides while its list scrolls down and comes back when
 * it scrolls up.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Follows listView's scrolling: scrolling towards later rows hides the button and calls
     * callback.onSecondary, scrolling back shows it and calls callback.onPrimary. The list's
     * scroll events are also passed on to scrollListener.
     */
    public void attachToListView(ListView listView, final StateCallback callback,
                                 final AbsListView.OnScrollListener scrollListener) {
        // setOnScrollListener replaces any listener already on the list, which is why the caller's
        // own listener is passed in and forwarded.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstItem;
            private int lastTop;
            // Starts true because the button is taken to be visible when attached, so the first
            // hide reports onSecondary.
            private boolean shown = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                View first = view.getChildAt(0);
                int top = first == null ? 0 : first.getTop();
                // With the same first row, the row's top offset shows the direction. For example,
                // a top going from -10 to -3 (delta 7) means the content moved down and earlier
                // rows are returning, so the button shows. Moves of 4 pixels or less are ignored.
                if (firstVisibleItem == lastFirstItem) {
                    int delta = top - lastTop;
                    if (Math.abs(delta) > 4) {
                        setShown(delta > 0);
                    }
                } else {
                    // When the first row changes, the index alone decides: a smaller index means
                    // scrolling back towards the start.
                    setShown(firstVisibleItem < lastFirstItem);
                }
                lastFirstItem = firstVisibleItem;
                lastTop = top;
            }

            private void setShown(boolean show) {
                // Repeats are dropped, so show, hide and the callbacks each run once per change.
                if (show == shown) {
                    return;
                }
                shown = show;
                if (show) {
                    FloatingActionButton.this.show();
                    if (callback != null) {
                        callback.onPrimary();
                    }
                } else {
                    FloatingActionButton.this.hide();
                    if (callback != null) {
                        callback.onSecondary();
                    }
                }
            }
        });
    }
}
