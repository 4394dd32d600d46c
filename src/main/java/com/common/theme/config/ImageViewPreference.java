/*
 * Restyles an ImageView from a theme package using resource names given as XML attributes.
 * updateView lets ViewPreference handle its part first, and only when that returns true applies a
 * color filter and an image drawable resolved through ThemeCompatUtil. Each part can be switched
 * off beforehand with its boolean setter; all start on.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.Styleables;

public class ImageViewPreference extends ViewPreference {
    private static final String TAG = "ImageViewPreference";

    private boolean mRefreshNormalImageSrc = true;

    private boolean mRefreshNormalImageColor = true;

    private boolean mRefreshPressedImageColor = true;

    private String mNormalImageSrc;

    private String mNormalImageColor;

    private String mPressedImageColor;

    public ImageViewPreference(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        // The indexes follow the order of the Styleables.ImageViewPreference array. An attribute
        // missing from the XML leaves its field null, which updateView treats as nothing to apply.
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                Styleables.ImageViewPreference, 0, 0);
        mNormalImageSrc = a.getString(1);
        mNormalImageColor = a.getString(0);
        mPressedImageColor = a.getString(2);
        a.recycle();
    }

    public String getNormalImageColor() {
        return mNormalImageColor;
    }

    public String getNormalImageSrc() {
        return mNormalImageSrc;
    }

    public String getPressedImageColor() {
        return mPressedImageColor;
    }

    /**
     * Takes a refresh flag, not a color: false makes updateView leave the current tint in place.
     */
    public void setNormalImageColor(boolean refresh) {
        this.mRefreshNormalImageColor = refresh;
    }

    public void setNormalImageSrc(boolean refresh) {
        this.mRefreshNormalImageSrc = refresh;
    }

    public void setPressedImageColor(boolean refresh) {
        this.mRefreshPressedImageColor = refresh;
    }

    @Override
    public boolean updateView(Object obj, String themePkg) {
        if (super.updateView(obj, themePkg)) {
            if (obj instanceof ImageView) {
                ImageView v = (ImageView) obj;
                if (mRefreshNormalImageColor && getNormalImageColor() != null) {
                    int color = ThemeCompatUtil.getColor(mContext, themePkg,
                            getNormalImageColor());
                    // A color of 0 is read as not found, so a fully transparent tint can never be
                    // applied.
                    if (color != 0) {
                        v.setColorFilter(color);
                    }
                }
                if (mRefreshNormalImageSrc && getNormalImageSrc() != null) {
                    Drawable drawable = ThemeCompatUtil.getDrawable(mContext,
                            themePkg, getNormalImageSrc());
                    if (drawable != null) {
                        v.setImageDrawable(drawable);
                    }
                }
            }
            // Returns true even for objects that are not ImageViews, as long as the superclass
            // accepted them.
            return true;
        } else {
            return false;
        }
    }

}
