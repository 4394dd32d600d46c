/*
 * Restyles a MenuItem from a theme package: a theme boolean named by the shown attribute sets its
 * visibility, and a theme drawable replaces its icon.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.Styleables;

public class MenuItemPreference extends MessagePreference {
    private static final String TAG = "MenuItemPreference";

    private String mNormalImageSrc;

    private String mNormalImageColor;

    private String mShown;

    /**
     * Indexes follow the Styleables.MenuItemPreference array; absent attributes stay null and are
     * skipped in updateView.
     */
    public MenuItemPreference(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
        TypedArray a = mContext.obtainStyledAttributes(attrs,
                Styleables.MenuItemPreference, 0, 0);
        mNormalImageSrc = a.getString(1);
        mNormalImageColor = a.getString(0);
        mShown = a.getString(2);
        a.recycle();

    }

    public String getNormalImageColor() {
        return mNormalImageColor;
    }

    public String getNormalImageSrc() {
        return mNormalImageSrc;
    }

    public String getShown() {
        return mShown;
    }

    @Override
    public boolean updateView(Object obj, String themePkg) {
        // There is no superclass step here: any MenuItem is accepted and returns true, and any
        // other object returns false.
        if (obj instanceof MenuItem) {
            MenuItem v = (MenuItem) obj;
            // Visibility is set only when the attribute is given, so an item without it keeps its
            // current state.
            if (getShown() != null) {
                boolean shown = ThemeCompatUtil.getBoolean(mContext,
                        themePkg, getShown());
                v.setVisible(shown);
            }
            if (getNormalImageSrc() != null) {
                Drawable drawable = ThemeCompatUtil.getDrawable(mContext,
                        themePkg, getNormalImageSrc());
                // A null drawable keeps the current icon.
                if (drawable != null) {
                    v.setIcon(drawable);
                }
            }
            getNormalImageColor();
            return true;
        }
        return false;
    }
}
