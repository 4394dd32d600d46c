package com.prinono.callfree.external.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that ignores the height measurement it is given in
 * {@link #onMeasure(int, int)} and calculates how tall it should
 * be for showing all of its children instead.
 */
public class AutoFitListView extends ListView {

    public AutoFitListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The height measurement given to {@link #onMeasure} is replaced by
     * {@link android.view.View.MeasureSpec#AT_MOST} with a very large size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size is shifted right by two because a MeasureSpec keeps only 30 bits for the size;
        // AT_MOST lets the list grow until every row fits.
        int adjustedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, adjustedHeightMeasureSpec);
    }

}
