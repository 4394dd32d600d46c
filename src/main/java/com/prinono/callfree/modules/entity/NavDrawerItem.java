/*
 * Bean for one navigation drawer entry: identity, market and icon links, text, an in-memory
 * Drawable and a flag for the list's last entry, each behind a getter and setter pair.
 */
package com.prinono.callfree.modules.entity;

import android.graphics.drawable.Drawable;

public class NavDrawerItem {
    /**
     * This app package name
     */
    private String mPackageName;

    /**
     * App market address
     */
    private String mMarketUri;

    /**
     * App icon url
     */
    private String mIconUri;

    private String mTitle;

    private String mDetail;

    /**
     * Plain int with no default beyond 0, so an item whose setId was never called reports id 0.
     */
    private int mId;

    /**
     * Held as a loaded Drawable rather than a URI, unlike mIconUri; it is read and written through
     * getImgDrawable and setImgDrawable, not names built from the field.
     */
    private Drawable mDrawable;

    /**
     * If the item is the last one in the list
     */
    private boolean isLast;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getMarketUri() {
        return mMarketUri;
    }

    public void setMarketUri(String marketUri) {
        mMarketUri = marketUri;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(String iconUri) {
        mIconUri = iconUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public Drawable getImgDrawable() {
        return mDrawable;
    }

    public void setImgDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean last) {
        isLast = last;
    }
}
