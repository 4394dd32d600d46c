/*
 * Keeps an editable field's text fitting its box. The text size present at construction is the
 * upper bound and an optional styled attribute gives the lower bound. Every size or text change
 * passes both bounds to TextResizer.resizeText.
 */
package com.android.phone.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import lib.phone.common.base.Styleables;
import lib.phone.common.base.util.TextResizer;

public class ResizingTextEditText extends EditText {
    private final int defaultTextSize;
    private final int minTextSize;

    public ResizingTextEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read before any resize callback has run, so it holds the size from XML or theme, in
        // pixels, truncated to int.
        defaultTextSize = (int) getTextSize();
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.ResizingText);
        // Without the attribute this equals the default size, which leaves no room to shrink.
        minTextSize = (int) a.getDimension(Styleables.ResizingText_resizing_text_min_size,
                defaultTextSize);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        TextResizer.resizeText(this, defaultTextSize, minTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        TextResizer.resizeText(this, defaultTextSize, minTextSize);
    }
}
