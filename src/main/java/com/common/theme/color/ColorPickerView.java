/*
 * Keeps the current colour as alpha plus hue, saturation and value floats, and turns them into an
 * ARGB int only in getColor. onMeasure and onSizeChanged lay out three rectangles through
 * computeRects, and onDraw paints each panel from the HSV state and places its tracker.
 * onTouchEvent picks a panel on ACTION_DOWN, then moveTracker maps each finger position back to
 * HSV or alpha, notifies the listener and redraws. setColor goes the other way, from an ARGB int
 * to HSV.
 */
package com.common.theme.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV colour picker: a saturation/value square, a hue bar on its right and an optional alpha bar
 * below. Dragging in any of them changes the colour and reports it to the listener.
 */
public class ColorPickerView extends View {

    /**
     * Told about every colour the user picks by touch, and about setColor(color, true).
     */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final int PANEL_NONE = 0;
    private static final int PANEL_SAT_VAL = 1;
    private static final int PANEL_HUE = 2;
    private static final int PANEL_ALPHA = 3;

    private final float density;
    private final float huePanelWidth;
    private final float alphaPanelHeight;
    private final float panelSpacing;
    private final float trackerRadius;

    private final Paint satValPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint huePaint = new Paint();
    private final Paint alphaPaint = new Paint();
    private final Paint checkerPaint = new Paint();
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    /**
     * Starts as opaque black: value 0 makes the colour black whatever the hue and saturation.
     */
    private int alpha = 0xFF;
    private float hue = 360f;
    private float sat = 0f;
    private float val = 0f;

    private boolean showAlphaPanel = false;
    private String alphaSliderText = "";
    /**
     * The panel chosen on ACTION_DOWN. Every later move in the same gesture edits that panel, even
     * after the finger leaves it.
     */
    private int touchedPanel = PANEL_NONE;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        huePanelWidth = 30f * density;
        alphaPanelHeight = 20f * density;
        panelSpacing = 10f * density;
        trackerRadius = 5f * density;

        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2f * density);
        trackerPaint.setColor(0xFF1C1C1C);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));
        borderPaint.setColor(0xFF6E6E6E);
        textPaint.setColor(0xFF1C1C1C);
        textPaint.setTextSize(14f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        checkerPaint.setStyle(Paint.Style.FILL);
        setFocusable(true);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    public void setColor(int color) {
        setColor(color, false);
    }

    /**
     * Moves the trackers to the given colour; with callback true the listener hears of it too.
     */
    public void setColor(int color, boolean callback) {
        // Splits the colour into hue, saturation and value, in the 0-360, 0-1 and 0-1 ranges that
        // onDraw and moveTracker use.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        // The listener gets the colour rebuilt from HSV, not the argument itself.
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (showAlphaPanel != visible) {
            showAlphaPanel = visible;
            // Rebuilds the rectangles at once for the current size. It also asks for a new layout,
            // because the measured height depends on whether the bar is shown.
            computeRects(getWidth(), getHeight());
            requestLayout();
            invalidate();
        }
    }

    public void setAlphaSliderText(String text) {
        alphaSliderText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        // Unless the height is exact, it is derived from the width. At density 2 with a 600px
        // width: 600 - 60 - 20 = 520px, plus 40 + 20 for the alpha bar gives 580px. With equal
        // horizontal and vertical padding, the saturation/value area comes out square.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // A square colour area plus the bars below it.
            height = (int) (width - huePanelWidth - panelSpacing
                    + (showAlphaPanel ? alphaPanelHeight + panelSpacing : 0));
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeRects(w, h);
    }

    private void computeRects(int w, int h) {
        // Every edge is inset by trackerRadius, so a tracker drawn on the border of a panel is not
        // clipped by the view's bounds.
        float left = getPaddingLeft() + trackerRadius;
        float top = getPaddingTop() + trackerRadius;
        float right = w - getPaddingRight() - trackerRadius;
        float bottom = h - getPaddingBottom() - trackerRadius;
        // With the alpha bar shown, the square and the hue bar stop alphaPanelHeight +
        // panelSpacing above the bottom.
        float squareBottom = showAlphaPanel ? bottom - alphaPanelHeight - panelSpacing : bottom;
        satValRect.set(left, top, right - huePanelWidth - panelSpacing, squareBottom);
        hueRect.set(right - huePanelWidth, top, right, squareBottom);
        // alphaRect is set even while the bar is hidden, where it overlaps the bottom of the other
        // panels; panelAt and onDraw check showAlphaPanel before using it.
        alphaRect.set(left, bottom - alphaPanelHeight, right, bottom);
        // The hue shader depends on hueRect's top and bottom, so it is rebuilt whenever the
        // rectangles are.
        huePaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom,
                buildHueColors(), null, Shader.TileMode.CLAMP));
    }

    private int[] buildHueColors() {
        int[] colors = new int[361];
        for (int i = 0; i < colors.length; i++) {
            // Entry i holds hue 360 - i, so the bar runs from hue 360 at the top to 0 at the
            // bottom, the same direction onDraw and moveTracker use for the hue tracker.
            colors[i] = Color.HSVToColor(new float[]{360 - i, 1f, 1f});
        }
        return colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change the rectangles are empty, and a view too small for the
        // fixed panel sizes leaves no square. Nothing is drawn then.
        if (satValRect.width() <= 0 || satValRect.height() <= 0) {
            return;
        }
        // Saturation grows left to right, value falls top to bottom.
        int pureHue = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valShader = new LinearGradient(0, satValRect.top, 0, satValRect.bottom,
                0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(satValRect.left, 0, satValRect.right, 0,
                0xFFFFFFFF, pureHue, Shader.TileMode.CLAMP);
        // MULTIPLY combines the two gradients: the top-left is white, the top-right is the pure
        // hue, and the bottom edge is black whatever the saturation.
        satValPaint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, satValPaint);
        canvas.drawRect(satValRect, borderPaint);
        // Example: sat 0.5 and val 0.25 on a 200px square put the tracker 100px from the left and
        // 150px from the top.
        float sx = satValRect.left + sat * satValRect.width();
        float sy = satValRect.top + (1f - val) * satValRect.height();
        canvas.drawCircle(sx, sy, trackerRadius, trackerPaint);

        canvas.drawRect(hueRect, huePaint);
        canvas.drawRect(hueRect, borderPaint);
        // Hue 360 sits at the top, 180 in the middle and 0 at the bottom. The marker is an outline
        // 2dp wider than the bar on each side.
        float hy = hueRect.top + (360f - hue) / 360f * hueRect.height();
        canvas.drawRect(hueRect.left - 2 * density, hy - 2 * density,
                hueRect.right + 2 * density, hy + 2 * density, trackerPaint);

        if (showAlphaPanel) {
            drawCheckerboard(canvas, alphaRect);
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            // Clearing the top byte gives the same colour fully transparent, so the bar fades from
            // opaque on the left to clear on the right over the checkerboard.
            alphaPaint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, alphaPaint);
            canvas.drawRect(alphaRect, borderPaint);
            // Adding a third of the text size to the baseline roughly centres the label
            // vertically.
            if (alphaSliderText.length() > 0) {
                canvas.drawText(alphaSliderText, alphaRect.centerX(),
                        alphaRect.centerY() + textPaint.getTextSize() / 3f, textPaint);
            }
            // This matches the gradient: alpha 255 is at the left end and 0 at the right.
            float ax = alphaRect.left + (0xFF - alpha) / 255f * alphaRect.width();
            canvas.drawRect(ax - 2 * density, alphaRect.top - 2 * density,
                    ax + 2 * density, alphaRect.bottom + 2 * density, trackerPaint);
        }
    }

    private void drawCheckerboard(Canvas canvas, RectF rect) {
        float size = 5f * density;
        int row = 0;
        for (float y = rect.top; y < rect.bottom; y += size, row++) {
            int col = row % 2;
            for (float x = rect.left; x < rect.right; x += size, col++) {
                checkerPaint.setColor(col % 2 == 0 ? 0xFFFFFFFF : 0xFFCBCBCB);
                canvas.drawRect(x, y, Math.min(x + size, rect.right),
                        Math.min(y + size, rect.bottom), checkerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedPanel = panelAt(x, y);
                if (touchedPanel == PANEL_NONE) {
                    // A touch outside every panel gets the default View handling.
                    return super.onTouchEvent(event);
                }
                // Keeps a scrolling parent from taking over the drag once it has started on a
                // panel.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTracker(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchedPanel != PANEL_NONE) {
                    moveTracker(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchedPanel != PANEL_NONE) {
                    touchedPanel = PANEL_NONE;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private int panelAt(float x, float y) {
        // Each panel's hit area is widened by trackerRadius so a tracker at an edge can still be
        // grabbed. Panels are tried in order, so where two widened areas meet the saturation/value
        // square wins.
        float slop = trackerRadius;
        if (x >= satValRect.left - slop && x <= satValRect.right + slop
                && y >= satValRect.top - slop && y <= satValRect.bottom + slop) {
            return PANEL_SAT_VAL;
        }
        if (x >= hueRect.left - slop && x <= hueRect.right + slop
                && y >= hueRect.top - slop && y <= hueRect.bottom + slop) {
            return PANEL_HUE;
        }
        if (showAlphaPanel && x >= alphaRect.left - slop && x <= alphaRect.right + slop
                && y >= alphaRect.top - slop && y <= alphaRect.bottom + slop) {
            return PANEL_ALPHA;
        }
        return PANEL_NONE;
    }

    private void moveTracker(float x, float y) {
        switch (touchedPanel) {
            case PANEL_SAT_VAL:
                // clamp holds the result in 0..1 when the finger is dragged past an edge, so the
                // values stay in range.
                sat = clamp((x - satValRect.left) / satValRect.width());
                val = 1f - clamp((y - satValRect.top) / satValRect.height());
                break;
            case PANEL_HUE:
                hue = 360f - clamp((y - hueRect.top) / hueRect.height()) * 360f;
                break;
            case PANEL_ALPHA:
                // Example: a touch a quarter of the way along gives 255 - round(63.75) = 191.
                alpha = 0xFF - Math.round(clamp((x - alphaRect.left) / alphaRect.width()) * 255f);
                break;
            default:
                // No panel was chosen, so neither the listener nor a redraw is triggered.
                return;
        }
        if (listener != null) {
            listener.onColorChanged(getColor());
        }
        invalidate();
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }
}
