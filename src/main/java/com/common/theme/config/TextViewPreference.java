/*
 * Restyles a TextView from a theme package using resource names given as XML attributes. After
 * ViewPreference accepts the view, updateView applies text color, text size in pixels and link
 * color, then resets all four compound drawables through setTextViewDrawable. Each attribute has a
 * refresh flag that starts true and is changed through its boolean setter.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.Styleables;

public class TextViewPreference extends ViewPreference {

    private static final String TAG = "TextViewPreference";

    /**
     * Stays null in this class, so it is what a drawable side gets when it has no name or its
     * refresh is off.
     */
    private Drawable mDefaultDrawable = null;

    private boolean mRefreshTextSize = true;

    private boolean mRefreshTextFont = true;

    private boolean mRefreshTextColor = true;

    private boolean mRefreshTextLinkColor = true;

    private boolean mRefreshLeftDrawable = true;

    private boolean mRefreshTopDrawable = true;

    private boolean mRefreshRightDrawable = true;

    private boolean mRefreshBottomDrawable = true;

    private boolean mRefreshDefaultDrawable = true;

    private String mTextSize;

    private String mTextFont;

    private String mTextColor;

    private String mTextLinkColor;

    private String mLeftDrawable;

    private String mTopDrawable;

    private String mRightDrawable;

    private String mBottomDrawable;

    /**
     * Indexes follow the order of the Styleables.TextViewPreference array, not the order of the
     * fields; attributes missing from the XML stay null.
     */
    public TextViewPreference(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                Styleables.TextViewPreference, 0, 0);
        mTextSize = a.getString(6);
        mTextFont = a.getString(4);
        mTextColor = a.getString(3);
        mTextLinkColor = a.getString(5);

        mLeftDrawable = a
                .getString(1);
        mTopDrawable = a
                .getString(7);
        mRightDrawable = a
                .getString(2);
        mBottomDrawable = a
                .getString(0);
        a.recycle();
    }

    public String getBottomDrawable() {
        return mBottomDrawable;
    }

    public String getLeftDrawable() {
        return mLeftDrawable;
    }

    public String getRightDrawable() {
        return mRightDrawable;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public String getTextFont() {
        return mTextFont;
    }

    public String getTextLinkColor() {
        return mTextLinkColor;
    }

    public String getTextSize() {
        return mTextSize;
    }

    public String getTopDrawable() {
        return mTopDrawable;
    }

    /**
     * Takes a refresh flag. For a drawable side, false does not keep the current drawable but
     * substitutes mDefaultDrawable, which clears that side.
     */
    public void setBottomDrawable(boolean refresh) {
        this.mRefreshBottomDrawable = refresh;
    }

    public void setDefaultDrawable(boolean refresh) {
        this.mRefreshDefaultDrawable = refresh;
    }

    private void setTextViewDrawable(TextView v, String themePkg) {

        // setCompoundDrawables uses each drawable's existing bounds rather than its intrinsic
        // size, and a null argument removes that side's drawable. A side with no name, a disabled
        // flag or a null lookup result therefore ends up empty.
        v.setCompoundDrawables(
                getLeftDrawable() != null && mRefreshLeftDrawable ? ThemeCompatUtil.getDrawableWithMinSize(
                        mContext, themePkg, getLeftDrawable()) : mDefaultDrawable,

                getTopDrawable() != null && mRefreshTopDrawable ? ThemeCompatUtil.getDrawableWithMinSize(
                        mContext, themePkg, getTopDrawable()) : mDefaultDrawable,

                getRightDrawable() != null && mRefreshRightDrawable ? ThemeCompatUtil.getDrawableWithMinSize(
                        mContext, themePkg, getRightDrawable()) : mDefaultDrawable,

                getBottomDrawable() != null && mRefreshBottomDrawable ? ThemeCompatUtil.getDrawableWithMinSize(
                        mContext, themePkg, getBottomDrawable()) : mDefaultDrawable);
    }

    public void setLeftDrawable(boolean refresh) {
        this.mRefreshLeftDrawable = refresh;
    }

    public void setRightDrawable(boolean refresh) {
        this.mRefreshRightDrawable = refresh;
    }

    /**
     * For the color and size setters, false leaves the view's current value untouched.
     */
    public void setTextColor(boolean refresh) {
        this.mRefreshTextColor = refresh;
    }

    public void setTextFont(boolean refresh) {
        this.mRefreshTextFont = refresh;
    }

    public void setTextLinkColor(boolean refresh) {
        this.mRefreshTextLinkColor = refresh;
    }

    public void setTextSize(boolean refresh) {
        this.mRefreshTextSize = refresh;
    }

    public void setTopDrawable(boolean refresh) {
        this.mRefreshTopDrawable = refresh;
    }

    @Override
    public boolean updateView(Object obj, String themePkg) {
        if (super.updateView(obj, themePkg)) {
            if (obj instanceof TextView) {
                TextView v = (TextView) obj;
                // A color of 0 counts as not found and is skipped, both here and for the link
                // color below.
                if (getTextColor() != null && mRefreshTextColor) {
                    int color = ThemeCompatUtil.getColor(mContext, themePkg,
                            getTextColor());
                    if (color != 0) {
                        v.setTextColor(color);
                    }
                }
                if (getTextSize() != null && mRefreshTextSize) {
                    float size = ThemeCompatUtil.getDimen(mContext, themePkg,
                            getTextSize());
                    // A size of 0 or less is skipped; the value is applied as pixels.
                    if (size > 0) {
                        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }

                }
                if (getTextLinkColor() != null && mRefreshTextLinkColor) {
                    int color = ThemeCompatUtil.getColor(mContext, themePkg,
                            getTextLinkColor());
                    if (color != 0) {
                        v.setLinkTextColor(color);
                    }
                }
                // Runs on every accepted TextView, whatever the text flags are, so the compound
                // drawables are replaced each time updateView succeeds.
                setTextViewDrawable(v, themePkg);
            }
            // Returns true whenever the superclass accepted the object, even if it is not a
            // TextView.
            return true;
        } else {
            return false;
        }
    }

}
