/*
 * Draws a tab-row underline beneath a horizontal row of child tab views. Callers report the
 * current tab and a fractional offset toward the next tab. onDraw then slides the underline
 * between the two tabs and blends their indicator colors. Colors come from a caller-supplied
 * colorizer when one is set, otherwise from an internal array that cycles by position.
 */
package com.prinono.callfree.modules.views.slidetab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.textfun.text.free.call.R;

class SlidingTabStrip extends LinearLayout {

    /**
     * At zero dips the border rectangle has zero height, so the bottom border paint covers no
     * pixels.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final SimpleTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customColorizer;

    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this the underline would never be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setColors(-13388315);

        // Dips become pixels by multiplying by screen density and truncating, so 3 dips at density
        // 2.0 gives 6 pixels.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(getResources().getColor(R.color.tab_normal_color));

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * The position is the tab on the left, and the offset is the fraction of the way toward the
     * next tab. Each call requests a redraw.
     */
    void setIndicatorPositionFromTabPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * The colors cycle by tab position, so at least one must be passed because getIndicatorColor
     * takes the position modulo the array length.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // A custom colorizer, when set, takes precedence over the built-in color list.
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null
                ? customColorizer
                : defaultColorizer;

        // Border along the bottom of the whole strip
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here, or there is no view to measure.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while moving toward a following tab; the last tab has no
            // neighbour, so the underline stays put.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The offset weights the next tab's color, so an offset of 0.25 gives 25% next
                    // color and 75% current color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // For example, with the current left edge at 0, the next left edge at 200 and an
                // offset of 0.5, the underline starts at 100. Results are truncated to whole
                // pixels.
                left = (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() + (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

    }

    /**
     * Blends {@code color1} and {@code color2} using {@code ratio} as the weight of {@code color1}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is a weighted average; for red values 255 and 0 with ratio 0.25 this gives
        // 63.75, truncated to 63. Alpha is dropped because Color.rgb builds an opaque color.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // With two colors, position 3 maps to index 1.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }
}
