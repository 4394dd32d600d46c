/*
 * Draws a row of call type arrow icons side by side. addCallType appends a type, grows the stored
 * width by that icon's width plus the margin, and raises the height to the tallest icon. clear
 * resets the list and both sizes. onDraw lays the icons out left to right with the same widths and
 * margin, and onMeasure reports only the stored totals.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.CallLog.Calls;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.collect.Lists;
import com.textfun.text.free.call.R;

import java.util.List;

/**
 * View that shows call type icons.
 */
public class CallTypeIconsView extends View {
    /**
     * Call types in the order they are drawn.
     */
    private List<Integer> callTypes = Lists.newArrayListWithCapacity(3);
    private IconSet icons;

    /**
     * Running size, updated on each add and reported as the measured size.
     */
    private int drawnWidth;
    private int drawnHeight;

    /**
     * Generates an IconSet, which contains the drawables and their margins.
     */
    private static class IconSet {

        public final Drawable answeredIcon;
        public final Drawable outgoingIcon;
        public final Drawable missedIcon;
        public final int iconMargin;


        public IconSet(Context context) {
            Resources res = context.getResources();
            // Get icons
            this.answeredIcon = res.getDrawable(R.drawable.ic_call_arrow);
            this.answeredIcon.setColorFilter(res.getColor(R.color.answered_call), PorterDuff.Mode.MULTIPLY);
            // The outgoing icon is the same arrow rotated 180 degrees and tinted with the answered
            // color.
            this.outgoingIcon = com.android.contacts.common.util.BitmapUtil.getRotatedDrawable(res, R.drawable.ic_call_arrow, 180.0F);
            this.outgoingIcon.setColorFilter(res.getColor(R.color.answered_call), PorterDuff.Mode.MULTIPLY);

            // mutate gives this drawable its own state, so the missed color filter isn't shared
            // with other drawables loaded from the same resource.
            this.missedIcon = res.getDrawable(R.drawable.ic_call_arrow).mutate();
            this.missedIcon.setColorFilter(res.getColor(R.color.missed_call),PorterDuff.Mode.MULTIPLY);
            this.iconMargin = res.getDimensionPixelSize(R.dimen.call_log_icon_margin);
        }
    }

    public CallTypeIconsView(Context context) {
        this(context,  null);
    }

    public CallTypeIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.icons = new IconSet(context);
    }

    private Drawable iconFor(int callType) {
        switch (callType) {
            case Calls.INCOMING_TYPE:
                return icons.answeredIcon;
            case Calls.OUTGOING_TYPE:
                return icons.outgoingIcon;
            case Calls.MISSED_TYPE:
                return icons.missedIcon;
            default:
                // Any type other than incoming, outgoing or missed, voicemail for example, falls
                // back to the missed icon.
                return icons.missedIcon;
        }
    }

    public void addCallType(int callType) {
        callTypes.add(callType);

        Drawable icon = iconFor(callType);
        // The margin is added after every icon, the last one included. Two 24px icons with a 4px
        // margin give a width of 56.
        this.drawnWidth += icon.getIntrinsicWidth() + icons.iconMargin;
        this.drawnHeight = Math.max(this.drawnHeight, icon.getIntrinsicHeight());
        invalidate();
    }

    public void clear() {
        callTypes.clear();
        this.drawnWidth = 0;
        this.drawnHeight = 0;
        invalidate();
    }

    public int getCount() {
        return callTypes.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int offsetX = 0;
        for (int callType : callTypes) {
            Drawable icon = iconFor(callType);

            // Each icon is drawn at its intrinsic size from the top edge. The next one starts
            // after the margin.
            final int right = offsetX + icon.getIntrinsicWidth();
            icon.setBounds(offsetX, 0, right, icon.getIntrinsicHeight());
            icon.draw(canvas);
            offsetX = right + icons.iconMargin;
        }
    }

    @Override
    protected void onMeasure(int width, int height) {
        // The parent's measure specs are ignored, and the view always takes the accumulated icon
        // size.
        setMeasuredDimension(this.drawnWidth, this.drawnHeight);
    }
}
