/*
 * Sets a view's background drawable through whichever method the running API level offers; a null
 * view is ignored.
 */
package com.prinono.callfree.util;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View calls that changed name across Android versions.
 */
public class ViewCompatUtils {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        // setBackground exists from API 16 on; older levels only have setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
