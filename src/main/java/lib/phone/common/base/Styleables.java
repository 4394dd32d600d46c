/*
 * Re-exports the ResizingText styleable array and its min-size attribute index from the app's R
 * class, so widget code can read that attribute without importing R.
 */
package lib.phone.common.base;

import com.textfun.text.free.call.R;

/**
 * Styleable arrays of the phone widgets (declared in res/values/attrs_views.xml).
 */
public final class Styleables {

    private Styleables() {
    }

    public static final int[] ResizingText = R.styleable.ResizingText;
    public static final int ResizingText_resizing_text_min_size = R.styleable.ResizingText_resizing_text_min_size;
}
