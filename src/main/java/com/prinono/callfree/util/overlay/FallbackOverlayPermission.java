/*
 * Checks the floating-window app-op and, to request it, tries two vendor system-manager screens in
 * order through OverlayOps.startFirst, which falls back to the app details screen.
 */
package com.prinono.callfree.util.overlay;

import android.content.Context;

/**
 * Floating-window permission on EMUI: the Huawei system manager's floating-window list.
 */
public class FallbackOverlayPermission {

    public static boolean isGranted(Context context, String appPackage) {
        return OverlayOps.checkOverlayOp(context, appPackage);
    }

    public static void request(Context context, String appPackage) {
        // Order matters: only the first screen that resolves and starts is opened.
        OverlayOps.startFirst(context, appPackage,
                OverlayOps.component("com.huawei.systemmanager",
                        "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"),
                OverlayOps.component("com.huawei.systemmanager",
                        "com.huawei.notificationmanager.ui.NotificationManagmentActivity"));
    }
}
