/*
 * Reads android:orientation from the layout and gives the view a matching LinearLayoutManager that
 * is not reversed.
 */
package com.prinono.callfree.external.widget.twowayviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that lays its items out in a line by itself: horizontally unless the layout
 * gives android:orientation="vertical".
 */
public class TwoWayView extends RecyclerView {

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int orientation = LinearLayout.HORIZONTAL;
        if (attrs != null) {
            // Reads only android:orientation; when the layout omits it, the default stays
            // horizontal.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
            orientation = a.getInt(0, LinearLayout.HORIZONTAL);
            a.recycle();
        }
        // Keeps a layout manager that the RecyclerView constructor already created from the
        // layout's layoutManager attribute. Only when there is none is the linear one set.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context,
                    orientation == LinearLayout.VERTICAL ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false));
        }
    }
}
