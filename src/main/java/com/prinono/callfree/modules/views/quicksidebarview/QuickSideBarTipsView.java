/*
 * A frame holding one round 56dp letter bubble. setText moves the bubble up and down by changing
 * its top margin, so it follows the finger along the bar.
 */
package com.prinono.callfree.modules.views.quicksidebarview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.textfun.text.free.call.R;

/**
 * The big letter shown beside a {@link QuickSideBarView} while it is touched, level with the
 * finger.
 */
public class QuickSideBarTipsView extends FrameLayout {

    private final TextView tipView;

    public QuickSideBarTipsView(Context context) {
        this(context, null);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSideBarTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 56dp converted to pixels. The bubble is this size on both sides, so its oval background
        // draws a circle.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tipView.setTextColor(getResources().getColor(R.color.quick_side_bar_tips_text_color));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(getResources().getColor(R.color.quick_side_bar_tips_background));
        tipView.setBackground(bg);
        addView(tipView, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows letter centred at height y (in the side bar's coordinates).
     */
    public void setText(String letter, int position, float y) {
        tipView.setText(letter);
        LayoutParams lp = (LayoutParams) tipView.getLayoutParams();
        // Centres the bubble on y and keeps it inside the frame. With a 56 px bubble, y 50 gives
        // top 22, while y 10 gives -18, which is clamped to 0.
        int top = (int) (y - lp.height / 2f);
        // Before layout the height is 0, so only the lower bound of 0 applies.
        top = Math.max(0, getHeight() > 0 ? Math.min(top, getHeight() - lp.height) : top);
        lp.topMargin = top;
        // Setting the params again requests a new layout, so the new margin takes effect.
        tipView.setLayoutParams(lp);
    }
}
