/*
 * Measures the text with a copy of the view's paint at the default size, then scales the size
 * linearly by available width over measured width, never below the minimum.
 */
package lib.phone.common.base.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks a one-line text so it fits its view's width.
 */
public final class TextResizer {

    private TextResizer() {
    }

    /**
     * Sets textView's size (in pixels) to defaultTextSize, or smaller, down to minTextSize, when
     * the text at the default size is wider than the view's content width.
     */
    public static void resizeText(TextView textView, int defaultTextSize, int minTextSize) {
        int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Not laid out yet (this also runs while the view is being constructed): nothing to fit.
        if (available <= 0) {
            return;
        }
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            return;
        }
        // A copy, so setting the size here leaves the paint the view draws with unchanged.
        Paint paint = new Paint(textView.getPaint());
        paint.setTextSize(defaultTextSize);
        float width = paint.measureText(text, 0, text.length());
        float size = defaultTextSize;
        if (width > available) {
            // Width grows in step with size, so a default of 40 px, 300 px available and 400 px
            // measured gives 40 * 300 / 400 = 30 px; with a minimum of 32 the result would be 32
            // and the text would still overflow.
            size = Math.max(minTextSize, defaultTextSize * available / width);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
