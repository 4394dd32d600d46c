/*
 * Gives this package direct access to the attribute arrays of the app's custom views and
 * preferences. Each field holds the very array object that R.styleable holds, not a copy, so the
 * two stay the same object. The private constructor keeps the class from being instantiated.
 */
package com.prinono.callfree;

import com.textfun.text.free.call.R;

/**
 * The app's styleable attribute arrays (declared in res/values/attrs_views.xml). Callers read
 * the values by index, in the order the attributes are declared there.
 */
public final class Styleables {

    private Styleables() {
    }

    /**
     * These fields are set when the class first loads. The references are final, but the array
     * contents can still be written, and a write here would be seen through R.styleable too.
     */
    public static final int[] SlidingTitle = R.styleable.SlidingTitle;
    public static final int[] TextFontView = R.styleable.TextFontView;
    public static final int[] SuperscriptView = R.styleable.SuperscriptView;
    public static final int[] Emojicon = R.styleable.Emojicon;
    public static final int[] MessagePreference = R.styleable.MessagePreference;
    public static final int[] ViewPreference = R.styleable.ViewPreference;
    public static final int[] TextViewPreference = R.styleable.TextViewPreference;
    public static final int[] ImageViewPreference = R.styleable.ImageViewPreference;
    public static final int[] MenuItemPreference = R.styleable.MenuItemPreference;
}
