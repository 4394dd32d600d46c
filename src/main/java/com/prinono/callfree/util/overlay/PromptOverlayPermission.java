/*
 * Requests the floating-window permission through the vendor security app's per-app page, named by
 * an action plus the target package extra; when that action does not resolve, startFirst opens the
 * app details screen instead.
 */
package com.prinono.callfree.util.overlay;

import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on Flyme: the Meizu security app's page for the app.
 */
public class PromptOverlayPermission {

    public static boolean isGranted(Context context, String appPackage) {
        return OverlayOps.checkOverlayOp(context, appPackage);
    }

    public static void request(Context context, String appPackage) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", OverlayOps.packageOf(context, appPackage));
        OverlayOps.startFirst(context, appPackage, intent);
    }
}
