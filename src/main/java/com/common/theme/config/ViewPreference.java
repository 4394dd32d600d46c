/*
 * Holds theme keys read from XML attributes and applies them to a View when updateView is called
 * with a theme identifier. It handles visibility, a color tint on the view's existing background,
 * and a background with normal and pressed states. The background is built either from colors or
 * from drawables, and colors win when both are set. Each key is resolved through ThemeCompatUtil
 * against themeByView, using mContext. Per-attribute refresh flags, all true at first, let callers
 * skip single attributes on later updates.
 */
package com.common.theme.config;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.common.theme.ThemeCompatUtil;
import com.prinono.callfree.Styleables;
import com.prinono.callfree.util.ViewCompatUtils;
import com.textfun.text.free.call.R;

public class ViewPreference extends MessagePreference {
    private String mImageBgColor;
    private String mNormalBG;
    private String mPressedBG;
    private String mShown;
    /**
     * Refresh flags start true, so the first updateView applies every configured key; only the
     * matching setX(boolean) methods change them.
     */
    private boolean mRefreshImageBgColor = true;
    private boolean mRefreshNormalBG = true;
    private boolean mRefreshPressedBG = true;
    private boolean mRefreshShown = true;
    private String mNormalColor;
    private String mPressedColor;
    private boolean mRefreshNormalColor = true;
    private boolean mRefreshPressedColor = true;
    private static final String TAG = "ViewPreference";
    
    public String getNormalColor() {
        return mNormalColor;
    }
    
    public String getPressedColor() {
        return mPressedColor;
    }

    public String getShown() {
        return mShown;
    }

    public ViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values are read by index into Styleables.ViewPreference, so indices 0 to 5 must follow
        // that array's order; index 2 holds the normal color and 3 the pressed background. An
        // absent attribute yields null.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.ViewPreference, 0, 0);
        mImageBgColor = a.getString(0);
        mNormalBG = a.getString(1);
        mPressedBG = a.getString(3);
        mNormalColor = a.getString(2);
        mPressedColor = a.getString(4);
        mShown = a.getString(5);
        // Recycling hands the TypedArray back to the system, so it must not be read after this
        // line.
        a.recycle();
    }
    
    /**
     * ColorStateList uses the first row whose states all match, so order matters: an enabled
     * pressed view gets pressed, an enabled focused one gets focus, any other enabled view gets
     * normal, and every view that is not enabled falls through rows 3 to 5 to disable.
     */
    public ColorStateList getButtonColor(int normal, int pressed, int disable, int checked, int disableAndChecked,int focus) {
        int[] colors = new int[] { pressed, focus, normal, disable, disable, disable };
        int[][] states = new int[6][];
        states[0] = new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled };
        states[1] = new int[] { android.R.attr.state_enabled, android.R.attr.state_focused };
        states[2] = new int[] { android.R.attr.state_enabled };
        states[3] = new int[] { android.R.attr.state_focused };
        states[4] = new int[] { android.R.attr.state_window_focused };
        states[5] = new int[] { };
        ColorStateList colorList = new ColorStateList(states, colors);
        return colorList;
    }
    
    /**
     * Returns null without a normal drawable, and normal itself without a pressed one. Otherwise
     * the first matching state set wins, as with ColorStateList, so each pressed entry comes
     * before its unpressed counterpart.
     */
    public Drawable getDrawable(Drawable normal, Drawable pressed) {
        if (normal == null) {
            return null;
        }
        if (pressed == null) {
            return normal;
        }
        StateListDrawable listDrawable = new StateListDrawable();
        listDrawable.addState(new int[] { android.R.attr.state_single,android.R.attr.state_pressed }, pressed); 
        listDrawable.addState(new int[] { android.R.attr.state_single }, normal);
        listDrawable.addState(new int[] { android.R.attr.state_active,android.R.attr.state_pressed }, pressed);
        listDrawable.addState(new int[] { android.R.attr.state_active }, normal);
        listDrawable.addState(new int[] { android.R.attr.state_checkable,android.R.attr.state_checked, android.R.attr.state_pressed }, pressed);
        listDrawable.addState(new int[] { android.R.attr.state_checkable,android.R.attr.state_pressed }, pressed);
        listDrawable.addState(new int[] { android.R.attr.state_checkable,android.R.attr.state_checked }, normal);
        listDrawable.addState(new int[] { android.R.attr.state_checkable }, normal);
        // A view in state_empty shows the no_drawable resource, not either argument; this row
        // comes before the generic pressed row, so it wins for such views.
        listDrawable.addState(new int[] { android.R.attr.state_empty }, mContext.getResources().getDrawable(R.drawable.no_drawable));
        listDrawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
        // The empty set matches any state, making normal the final fallback.
        listDrawable.addState(new int[] {}, normal);
        return listDrawable;
    }

    public String getImageBGColor() {
        return mImageBgColor;
    }

    public String getNormalBG() {
        return mNormalBG;
    }

    public String getPressedBG() {
        return mPressedBG;
    }

    /**
     * These setters only toggle whether updateView reapplies the attribute; the stored key is
     * unchanged.
     */
    public void setImageBGColor(boolean refresh) {
        mRefreshImageBgColor = refresh;
    }

    public void setNormalBG(boolean refresh) {
        mRefreshNormalBG = refresh;
    }

    public void setPressedBG(boolean refresh) {
        mRefreshPressedBG = refresh;
    }

    public void setNormalColor(boolean refresh) {
        mRefreshNormalColor = refresh;
    }
    
    public void setPressedColor(boolean refresh) {
        mRefreshPressedColor = refresh;
    }
    
    public void setShown(boolean refresh) {
        mRefreshShown = refresh;
    }
    
    /**
     * Returns false when view is not a View, or when the shown key resolves to false; the view is
     * then set GONE and nothing else is applied. Otherwise it returns true, even if no key was
     * applied.
     */
    @Override
    public boolean updateView(Object view, String themeByView) { 
        if (view instanceof View) {
            View v = (View) view;
            if (mRefreshShown) {
                if (getShown() != null) {
                    boolean visiable = ThemeCompatUtil.getBoolean(mContext, themeByView, getShown());
                    if (!visiable) {
                        v.setVisibility(View.GONE);
                        return false;
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (mRefreshImageBgColor) {
                // The tint needs an existing background; SRC_IN keeps that background's alpha
                // shape and replaces its colors with the theme color.
                if (!TextUtils.isEmpty(getImageBGColor()) && v.getBackground() != null) {
                    int color = ThemeCompatUtil.getColor(mContext, themeByView, getImageBGColor());
                    v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
            
            //for color first
            if (mRefreshNormalColor && getNormalColor() != null) {
                // When a normal color key is set and its flag is on, the drawable background keys
                // are ignored for this call.
                int color;
                ColorDrawable colorDrawable;
                ColorDrawable pressColorDrawable = null;
                colorDrawable = new ColorDrawable();
                color = ThemeCompatUtil.getColor(mContext, themeByView, getNormalColor());
                // A resolved color of 0 leaves the ColorDrawable as constructed, while the pressed
                // color below is set even when it is 0.
                if (color != 0) {
                    colorDrawable.setColor(color);
                }
                if (getPressedColor() != null) {
                    pressColorDrawable = new ColorDrawable();
                    int pressColor = ThemeCompatUtil.getColor(mContext, themeByView, getPressedColor());
                    pressColorDrawable.setColor(pressColor);
                }
                // With no pressed color, getDrawable returns colorDrawable as is, so the view gets
                // a single-color background.
                ViewCompatUtils.setBackground(
                    v,
                    getDrawable(colorDrawable, pressColorDrawable)
                );
            } else if (mRefreshNormalBG && getNormalBG() != null) {
                // If the normal drawable resolves to null, getDrawable returns null and the
                // current background is left unchanged.
                Drawable drawable = getDrawable(ThemeCompatUtil.getDrawable(mContext,
                        themeByView, getNormalBG()), ThemeCompatUtil.getDrawable(
                                mContext, themeByView, getPressedBG()));
                if (drawable != null) {
                    ViewCompatUtils.setBackground(v,drawable);
                }
            }
            return true;
        }
        return false;
    }
}
