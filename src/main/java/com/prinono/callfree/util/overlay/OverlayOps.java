/*
 * Shared helpers for the vendor permission classes: packageOf picks the target package,
 * checkOverlayOp reads the floating-window app-op, and startFirst walks a list of candidate
 * settings intents, starting the first that resolves and launches, and falling back to the system
 * app details screen.
 */
package com.prinono.callfree.util.overlay;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * What the vendor paths share: the floating-window app-op check and starting a settings screen.
 */
class OverlayOps {
    /** AppOpsManager.OP_SYSTEM_ALERT_WINDOW. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    /**
     * A null or empty appPackage means this app itself.
     */
    static String packageOf(Context context, String appPackage) {
        return TextUtils.isEmpty(appPackage) ? context.getPackageName() : appPackage;
    }

    /** The app-op says allowed; when it cannot be read the window is taken as allowed. */
    static boolean checkOverlayOp(Context context, String appPackage) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Looked up by reflection with the int-op signature, which is not public API; any
            // reflective failure lands in the catch.
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(),
                    packageOf(context, appPackage));
            // Any mode other than MODE_ALLOWED, such as ignored, errored or default, reports not
            // granted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // A failed read counts as granted, so callers treat the permission as present and do
            // not start a request.
            return true;
        }
    }

    static Intent component(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        return intent;
    }

    static Intent appDetails(Context context, String appPackage) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", packageOf(context, appPackage), null));
        return intent;
    }

    /** Starts the first intent that resolves; the app details screen when none does. */
    static void startFirst(Context context, String appPackage, Intent... intents) {
        for (Intent intent : intents) {
            // NEW_TASK lets the start work from a non-activity context such as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity skips screens absent on this device; a resolved one whose start
            // still throws, e.g. a SecurityException, falls through to the next candidate.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    return;
                } catch (Exception e) {
                    // try the next screen
                }
            }
        }
        // Reached when no candidate resolved or all threw; an empty intents list comes straight
        // here.
        try {
            Intent details = appDetails(context, appPackage);
            details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(details);
        } catch (Exception e) {
            // no settings screen at all
        }
    }
}
