/*
 * Sends the user to the system's details screen for this app, found by its package name.
 * openSettings and showPermissionSettings make the same call for an activity, and isActivityGone
 * lets callers check the screen first.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens this app's page in the system settings, where the user can grant permissions the app can
 * no longer ask for itself.
 */
public class AppSettingsHelper {
    private static final String TAG = "AppSettingsHelper";

    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }
        // The package URI tells the settings screen which app's details to show.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a context that is not an activity needs a new task, or the
        // start fails.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app settings screen", e);
        }
    }

    public static void openSettings(Activity activity) {
        openAppSettings(activity);
    }

    public static void showPermissionSettings(Activity activity) {
        openAppSettings(activity);
    }

    /**
     * True when there is no live screen to open the settings from: the activity is gone or
     * finishing.
     */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
