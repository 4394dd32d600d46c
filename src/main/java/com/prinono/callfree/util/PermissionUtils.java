/*
 * Checks and requests Android permissions for the app. A permission set counts as held only when
 * the runtime check passes for every entry and, from M on, each entry that has an app-op name is
 * also allowed by AppOpsManager. hasPermissions joins these two checks, and the group helpers pass
 * it fixed arrays from ContactPermissions. Overlay access branches on OverlayDeviceCheck: before M
 * it asks a device-specific helper class; otherwise it uses Settings.canDrawOverlays through
 * reflection. Requests either open the system overlay screen or show a confirm dialog first. The
 * settings-screen helpers fall back to the app-details screen.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.util.overlay.CompatOverlayPermission;
import com.prinono.callfree.util.overlay.FallbackOverlayPermission;
import com.prinono.callfree.util.overlay.LegacyOverlayPermission;
import com.prinono.callfree.util.overlay.OverlayDeviceCheck;
import com.prinono.callfree.util.overlay.PromptOverlayPermission;
import com.textfun.text.free.call.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PermissionUtils {
    /**
     * Gives the same answer as !hasPermissions(context, REQUIRED_PERMISSIONS), since either check
     * failing marks a permission as missing.
     */
    public static boolean isAnyPermissionMissing(Context context) {
        String[] permissions = ContactPermissions.REQUIRED_PERMISSIONS;
        return !PermissionUtils.hasRuntimePermissions(context, permissions) ||
                !PermissionUtils.hasAppOpsPermissions(context, permissions);
    }

    public static boolean hasPhonePermissions(final Context context) {
        return hasPermissions(context, ContactPermissions.PHONE_PERMISSIONS);
    }

    private static boolean hasOverlayPermissionLegacy(final Context context, final String appPackage) {
        return LegacyOverlayPermission.isGranted(context, appPackage);
    }

    /**
     * Uses the three overlay strings for message, confirm and reject; the callback receives the
     * user's choice.
     */
    private static void showOverlayPermissionDialog(final Context context, final DialogUtils.ConfirmCallback callback) {
        DialogUtils.showConfirmDialog(context, context.getResources().getString(R.string.overlay_permission_content), context.getResources().getString(R.string.overlay_permission_confirm), context.getResources().getString(R.string.overlay_permission_reject), false, callback);
    }

    private static void requestOverlayPermissionLegacy(final Context context, final String appPackage) {
        LegacyOverlayPermission.request(context, appPackage);
    }

    /**
     * Before M, this first calls the helper for the first OverlayDeviceCheck test that matches,
     * trying compat, prompt, fallback, then legacy. It then calls startOverlayPermissionSettings
     * on every SDK level, so a compat or prompt device also reaches its helper from there.
     */
    public static void requestOverlayPermission(final Context context, final String appPackage) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (OverlayDeviceCheck.usesCompatOverlay()) {
                requestOverlayPermissionCompat(context, appPackage);
            } else if (OverlayDeviceCheck.usesPromptOverlay()) {
                requestOverlayPermissionPrompt(context, appPackage);
            } else if (OverlayDeviceCheck.usesFallbackOverlay()) {
                requestOverlayPermissionFallback(context, appPackage);
            } else if (OverlayDeviceCheck.usesLegacyOverlay()) {
                requestOverlayPermissionLegacy(context, appPackage);
            }
        }
        startOverlayPermissionSettings(context, appPackage);
    }

    /**
     * The pre-M branch tests in the same order as requestOverlayPermission. A pre-M device
     * matching none of the tests ends in canDrawOverlaysCompat, which returns true in that case.
     */
    public static boolean hasOverlayPermission(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (OverlayDeviceCheck.usesCompatOverlay()) {
                return hasOverlayPermissionCompat(context, "");
            }
            if (OverlayDeviceCheck.usesPromptOverlay()) {
                return hasOverlayPermissionPrompt(context, "");
            }
            if (OverlayDeviceCheck.usesFallbackOverlay()) {
                return hasOverlayPermissionFallback(context, "");
            }
            if (OverlayDeviceCheck.usesLegacyOverlay()) {
                return hasOverlayPermissionLegacy(context, "");
            }
        }
        return canDrawOverlaysCompat(context, "");
    }

    public static boolean areNotificationsEnabled(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Prompt devices get the confirm dialog and compat devices get their helper, on any SDK level.
     * Other devices open the system screen only on M and later; before M they get nothing.
     */
    private static void startOverlayPermissionSettings(final Context context, final String appPackage) {
        if (OverlayDeviceCheck.usesPromptOverlay()) {
            requestOverlayWithDialog(context);
            return;
        }
        if (OverlayDeviceCheck.usesCompatOverlay()) {
            requestOverlayPermissionCompat(context, appPackage);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String packageName = TextUtils.isEmpty(appPackage) ? context.getPackageName() : appPackage;
                // The action string is read from Settings by reflection. Any failure, including no
                // activity to handle it, is swallowed, so the call then does nothing visible.
                Field field = Settings.class.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION");
                Intent intent = new Intent(field.get(null).toString());
                intent.setFlags(268435456);
                // An empty appPackage targets this app's own package in the package: URI.
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The result defaults to true, so before M, or when the reflective call throws, overlays count
     * as allowed. Example: a non-prompt device on SDK 22 gets true.
     */
    private static boolean canDrawOverlaysCompat(final Context context, final String pkg) {
        if (OverlayDeviceCheck.usesPromptOverlay()) {
            return hasOverlayPermissionPrompt(context, pkg);
        }
        Boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Method method = Settings.class.getDeclaredMethod("canDrawOverlays", Context.class);
                result = (Boolean) method.invoke(null, context);
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public static boolean hasSmsPermissions(final Context context) {
        return hasPermissions(context, ContactPermissions.SMS_PERMISSIONS);
    }

    /**
     * Unlike hasOverlayPermission, this skips the device-specific helpers and asks the platform
     * API directly; it is true on every pre-M device.
     */
    public static boolean isOverlayAllowed(final Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean hasPermissions(final Context context, final String... permissions) {
        return hasRuntimePermissions(context, permissions) && hasAppOpsPermissions(context, permissions);
    }

    public static boolean hasReadContactsPermission(final Context context) {
        return hasPermissions(context, "android.permission.READ_CONTACTS");
    }

    /**
     * Returns true before M, and also when anything inside throws (the exception is logged).
     * Permissions without an app-op name are skipped. Example: READ_CONTACTS is checked as
     * "android:read_contacts", while a permission missing from getAppOpName is ignored.
     */
    public static boolean hasAppOpsPermissions(final Context context, final String... permissions) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            final AppOpsManager appsOpsManager = (AppOpsManager)context.getSystemService("appops");
            for (final String permission : permissions) {
                final String appOp = getAppOpName(permission);
                if (TextUtils.isEmpty(appOp)) {
                    continue;
                }
                // Any mode other than MODE_ALLOWED (0) fails the whole set at once, with no
                // further permissions checked.
                if (appsOpsManager.checkOp(appOp, Binder.getCallingUid(), "com.textfun.text.free.call") != 0) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("sss", "exception = " + e.toString());
        }
        return true;
    }

    /**
     * Maps a manifest permission to its AppOpsManager op string. Any permission not listed yields
     * an empty string, which hasAppOpsPermissions takes as no op to check.
     */
    public static String getAppOpName(final String permission) {
        String str = "";
        switch (permission) {
            case "android.permission.READ_CONTACTS": {
                str = "android:read_contacts";
                break;
            }
            case "android.permission.WRITE_CONTACTS": {
                str = "android:write_contacts";
                break;
            }
            case "android.permission.READ_SMS": {
                str = "android:read_sms";
                break;
            }
            case "android.permission.RECEIVE_MMS": {
                str = "android:receive_mms";
                break;
            }
            case "android.permission.SEND_SMS": {
                str = "android:send_sms";
                break;
            }
            case "android.permission.RECEIVE_SMS": {
                str = "android:receive_sms";
                break;
            }
            case "android.permission.RECEIVE_WAP_PUSH": {
                str = "android:receive_wap_push";
                break;
            }
            case "android.permission.CALL_PHONE": {
                str = "android:call_phone";
                break;
            }
            case "android.permission.ACCESS_FINE_LOCATION": {
                str = "android:fine_location";
                break;
            }
            case "android.permission.ACCESS_COARSE_LOCATION": {
                str = "android:coarse_location";
                break;
            }
            case "android.permission.READ_EXTERNAL_STORAGE": {
                str = "android:read_external_storage";
                break;
            }
            case "android.permission.WRITE_EXTERNAL_STORAGE": {
                str = "android:write_external_storage";
                break;
            }
            case "android.permission.READ_PHONE_STATE": {
                str = "android:read_phone_state";
                break;
            }
        }
        return str;
    }

    /**
     * Before M, permissions are granted at install, so this returns true. From M on, it stops at
     * the first result other than PERMISSION_GRANTED (0). An empty array returns true.
     */
    public static boolean hasRuntimePermissions(final Context context, final String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasContactsGroupPermission(final Context context) {
        return hasPermissions(context, ContactPermissions.CONTACTS_GROUP_PERMISSIONS);
    }

    /**
     * Only builds the overlay-settings Intent for this app and does not start it. If building it
     * throws, the app-details Intent is used instead; if that also throws, the result is null.
     */
    public static Intent createOverlaySettingsIntent(final Activity activity) {
        Intent intent = null;
        try {
            intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
            intent.setFlags(268435456);
        }
        catch (Exception e) {
            try {
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent.setFlags(268435456);
            }
            catch (Exception e2) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * The catch also covers startActivity failing, for example when no activity handles the
     * action, in which case the app-details screen is tried next. If that fails too, only the
     * first exception is printed.
     */
    public static void openOverlaySettings(final Activity activity) {
        try {
            final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
            intent.setFlags(268435456);
            activity.startActivity(intent);
        }
        catch (Exception e) {
            try {
                final Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent2.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent2.setFlags(268435456);
                activity.startActivity(intent2);
            }
            catch (Exception e2) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasExtraPermissions(final Context context) {
        return hasPermissions(context, ContactPermissions.EXTRA_PERMISSIONS);
    }

    public static boolean hasWriteContactsPermission(final Context context) {
        return hasPermissions(context, "android.permission.WRITE_CONTACTS");
    }

    private static boolean hasOverlayPermissionFallback(final Context context, final String appPackage) {
        return FallbackOverlayPermission.isGranted(context, appPackage);
    }

    private static void requestOverlayPermissionFallback(final Context context, final String appPackage) {
        FallbackOverlayPermission.request(context, appPackage);
    }

    private static boolean hasOverlayPermissionPrompt(final Context context, final String appPackage) {
        return PromptOverlayPermission.isGranted(context, appPackage);
    }

    private static void requestOverlayWithDialog(final Context context) {
        // The permission is requested only when the user confirms; rejecting does nothing.
        showOverlayPermissionDialog(context, new DialogUtils.ConfirmCallback() {
            @Override
            public void onResult(final boolean selectOk) {
                if (selectOk) {
                    PromptOverlayPermission.request(context, "");
                }
            }
        });
    }

    private static void requestOverlayPermissionPrompt(final Context context, final String appPackage) {
        PromptOverlayPermission.request(context, appPackage);
    }

    private static boolean hasOverlayPermissionCompat(final Context context, final String appPackage) {
        return CompatOverlayPermission.isGranted(context, appPackage);
    }

    private static void requestOverlayPermissionCompat(final Context context, final String appPackage) {
        CompatOverlayPermission.request(context, appPackage);
    }

    /**
     * Contacts access is judged by the read permission alone.
     */
    public static boolean hasContactsPermission(final Context context) {
        return hasReadContactsPermission(context);
    }

    /**
     * The storage group: recordings and fonts on the device.
     */
    public static boolean hasGroupIPermission(final Context context) {
        return hasPermissions(context, ContactPermissions.STORAGE_PERMISSIONS);
    }
}
