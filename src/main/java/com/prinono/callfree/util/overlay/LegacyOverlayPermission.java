/*
 * Same shape as the other vendor paths: the app-op decides isGranted, and request tries the
 * settings overlay activity, then the vendor safety app, then the app details screen.
 */
package com.prinono.callfree.util.overlay;

import android.content.Context;

/**
 * Floating-window permission on 360 (QiKu) phones: their overlay settings or the 360 safety app.
 */
public class LegacyOverlayPermission {

    public static boolean isGranted(Context context, String appPackage) {
        return OverlayOps.checkOverlayOp(context, appPackage);
    }

    public static void request(Context context, String appPackage) {
        // Neither intent names the package, so only the app details fallback points at appPackage.
        OverlayOps.startFirst(context, appPackage,
                OverlayOps.component("com.android.settings",
                        "com.android.settings.Settings$OverlaySettingsActivity"),
                OverlayOps.component("com.qihoo360.mobilesafe",
                        "com.qihoo360.mobilesafe.ui.index.AppEnterActivity"));
    }
}
