/*
 * Turns all promotion switches on or off from one check: whether a companion package is installed
 * on the device. Every getter other than isCallSettingsEnabled returns that same check.
 */
package com.prinono.callfree.modules.common;

import android.content.Context;

import app.util.SystemUtil;

/**
 * Switches for the app's promotions: recommended apps, the pushed app icon and the after-call
 * popups. Installing the ad-unlocker companion app turns them off.
 */
public class CallSettings {
    private static final String AD_UNLOCKER_PACKAGE_NAME = "com.emojifamily.emoji.keyboard.tool.adunlocker";

    /** True when the ad unlocker is installed, so no promotion is shown. */
    public static boolean isPromotionDisabled(Context context) {
        // A null context counts as not installed, so promotions stay on.
        return context != null && SystemUtil.isAppInstalled(context, AD_UNLOCKER_PACKAGE_NAME);
    }

    public static boolean isPushIconHidden(Context context) {
        return isPromotionDisabled(context);
    }

    /** The recommend screen is skipped. */
    public static boolean shouldSkip(Context context) {
        return isPromotionDisabled(context);
    }

    /** The quiet mode (no after-call popups) is on. */
    public static boolean isEnabled(Context context) {
        // This is true when promotions are disabled, so quiet mode is on exactly when the unlocker
        // is installed.
        return isPromotionDisabled(context);
    }

    /** The call settings entry is shown in the profile list. */
    public static boolean isCallSettingsEnabled(Context context) {
        // Always true, whatever the context.
        return true;
    }
}
