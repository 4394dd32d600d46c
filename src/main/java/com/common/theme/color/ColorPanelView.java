/*
 * Draws a colour swatch: a filled grey frame, then the colour inset inside it, with a checkerboard
 * laid under the colour first when it is not fully opaque. setColor stores the ARGB value and
 * invalidates, so the next onDraw repaints with it. Frame and checker sizes scale with screen
 * density.
 */
package com.common.theme.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed swatch that shows one ARGB colour. A translucent colour is drawn over a light and dark
 * checkerboard so its alpha can be seen.
 */
public class ColorPanelView extends View {

    private static final int BORDER_COLOR = 0xFF6E6E6E;

    private final Paint borderPaint = new Paint();
    private final Paint colorPaint = new Paint();
    private final Paint checkerPaint = new Paint();
    private final RectF colorRect = new RectF();
    private float borderWidth;
    private float checkerSize;
    private int color = Color.BLACK;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // The frame is 1dp but never thinner than one pixel, so it stays visible on low-density
        // screens.
        borderWidth = Math.max(1f, density);
        checkerSize = 4f * density;
        borderPaint.setColor(BORDER_COLOR);
        borderPaint.setStyle(Paint.Style.FILL);
        checkerPaint.setStyle(Paint.Style.FILL);
        colorPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Padding can leave no room, and then nothing is drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        // The frame is a full filled rectangle; the colour rect below covers all of it but a
        // borderWidth strip at each edge.
        canvas.drawRect(left, top, right, bottom, borderPaint);
        colorRect.set(left + borderWidth, top + borderWidth, right - borderWidth, bottom - borderWidth);

        // An opaque colour would hide the checkerboard, so the checkerboard is drawn only when
        // alpha is below 255.
        if (Color.alpha(color) < 0xFF) {
            drawCheckerboard(canvas, colorRect);
        }
        colorPaint.setColor(color);
        canvas.drawRect(colorRect, colorPaint);
    }

    private void drawCheckerboard(Canvas canvas, RectF rect) {
        int row = 0;
        for (float y = rect.top; y < rect.bottom; y += checkerSize, row++) {
            // Each row starts one square over from the last, which makes the colours alternate.
            // Math.min trims the last square in a row or column: with 8px squares, a 20px width
            // gives squares at 0, 8 and 16, the last one 4px wide.
            int col = row % 2;
            for (float x = rect.left; x < rect.right; x += checkerSize, col++) {
                checkerPaint.setColor(col % 2 == 0 ? 0xFFFFFFFF : 0xFFCBCBCB);
                canvas.drawRect(x, y, Math.min(x + checkerSize, rect.right),
                        Math.min(y + checkerSize, rect.bottom), checkerPaint);
            }
        }
    }
}
