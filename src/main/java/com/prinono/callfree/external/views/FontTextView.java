/*
 * A TextView that, when created with XML attributes, obtains the TextFontView styled attributes
 * and recycles them. onFinishInflate only forwards to TextView.
 */
package com.prinono.callfree.external.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prinono.callfree.Styleables;

public class FontTextView extends TextView implements FontStyleable {
    public FontTextView(Context c) {
        super(c);
    }

    /**
     * Reads indexes 0 and 1 with -1 as the default. The array must be recycled after reading.
     */
    public void readStyleAttributes(AttributeSet atts) {
        Context context = getContext();
        TypedArray array = context.obtainStyledAttributes(atts, Styleables.TextFontView);
        // Both values are read but not applied.
        array.getInt(0, -1);
        array.getInt(1, -1);
        array.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attribute-taking constructors call this; the Context-only constructor skips it.
        readStyleAttributes(attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        readStyleAttributes(attrs);
    }
}
