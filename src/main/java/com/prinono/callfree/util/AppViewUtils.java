package com.prinono.callfree.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.prinono.callfree.modules.version.VersionChecker;

/**
 * Utilities for working with views or layouts.
 */
public class AppViewUtils {
    /**
     * Set background drawable for a view.
     * @param v view instance
     * @param drawable background drawable
     */
    public static void setBackgroundCompat(View v, Drawable drawable) {
        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    public static void sendDataUpdateBroadcast(Context context) {
        int prevVersionCode = VersionChecker.getPrevVersionCode(context);
        // Sent only when the what's-new screen is due and the previous version code is 122 or
        // lower.
        if (VersionChecker.shouldShowWhatsNew(context) && prevVersionCode <= 122) {
            Intent intent = new Intent();
            intent.setAction("com.prinono.textfun.ACTION_UPDATE_DATA");
            // Own package, so the manifest's UpdateCompatReceiver gets it (API 26+).
            intent.setPackage(context.getPackageName());
            intent.putExtra("from_page", "InitialActivity");
            context.sendBroadcast(intent);
        }
    }
}
