package com.prinono.callfree.external.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ChangedListView extends ListView {
    private SizeChangedListener sizeListener;

    public ChangedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener runs after ListView has handled the new size, so layout code in the
        // listener sees the size already applied.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged2(w, h, oldw, oldh);
        }
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null removes it.
     */
    public void setOnSizeChangedListener(SizeChangedListener listener) {
        sizeListener = listener;
    }

    public ChangedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangedListView(Context context) {
        super(context);
    }

    /**
     * Interface for listening to the list's OnSizeChanged event.
     */
    public interface SizeChangedListener {
        /**
         * Called when the size of the list changes.
         *
         * @param w    New width
         * @param h    New Height
         * @param oldw Previous width of the View
         * @param oldh Previous height of the View
         */
        void onSizeChanged2(int w, int h, int oldw, int oldh);
    }
}
