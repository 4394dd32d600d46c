/*
 * Checks the floating-window app-op and, to request it, opens the vendor permission editor for the
 * app, trying the action intent first and the explicit security-center activity second, with the
 * app details screen as last resort.
 */
package com.prinono.callfree.util.overlay;

import android.content.Context;
import android.content.Intent;

/**
 * Floating-window permission on MIUI: the MIUI permission editor.
 */
public class CompatOverlayPermission {

    public static boolean isGranted(Context context, String appPackage) {
        return OverlayOps.checkOverlayOp(context, appPackage);
    }

    public static void request(Context context, String appPackage) {
        // Both intents carry the same package extra, so whichever one starts opens on the same
        // app.
        Intent editor = new Intent("miui.intent.action.APP_PERM_EDITOR");
        editor.putExtra("extra_pkgname", OverlayOps.packageOf(context, appPackage));
        Intent v6 = OverlayOps.component("com.miui.securitycenter",
                "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        v6.putExtra("extra_pkgname", OverlayOps.packageOf(context, appPackage));
        OverlayOps.startFirst(context, appPackage, editor, v6);
    }
}
