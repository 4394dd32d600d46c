/*
 * A TextView that reports itself as focused whatever its real focus state. Its constructors only
 * forward to TextView.
 */
package com.prinono.callfree.external.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueTextView extends TextView {


    public MarqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueTextView(Context context) {
        super(context);
    }

    /**
     * Code that checks focus, such as TextView's marquee scrolling, treats this view as focused.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

}
