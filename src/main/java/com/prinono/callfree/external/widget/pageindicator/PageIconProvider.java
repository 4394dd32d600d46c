/*
 * Lets a pager adapter supply tab icons; TabPageIndicator prefers getPageIcon's drawable and falls
 * back to the resource ID, where 0 means no icon.
 */
package com.prinono.callfree.external.widget.pageindicator;

import android.graphics.drawable.Drawable;

/**
 * A pager adapter that gives each page a tab icon for {@link TabPageIndicator}: a drawable from
 * getPageIcon, else the resource from getIconResId (0 for none).
 */
public interface PageIconProvider {

    int getIconResId(int position);

    default Drawable getPageIcon(int position) {
        return null;
    }
}
