/*
 * Detects the vendor system from a hidden system property, the build display string and the
 * manufacturer name. Each uses method is an independent test, so a caller picks the permission
 * path by asking them in its own order.
 */
package com.prinono.callfree.util.overlay;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Tells which vendor system the phone runs, for the floating-window permission before Android 6:
 * compat = MIUI (Xiaomi), prompt = Flyme (Meizu), fallback = EMUI (Huawei), legacy = 360 (QiKu).
 */
public class OverlayDeviceCheck {

    public static boolean usesCompatOverlay() {
        return !TextUtils.isEmpty(systemProperty("ro.miui.ui.version.name"));
    }

    public static boolean usesPromptOverlay() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase(Locale.US);
        return display.contains("flyme") || manufacturer().contains("meizu");
    }

    public static boolean usesFallbackOverlay() {
        return manufacturer().contains("huawei");
    }

    public static boolean usesLegacyOverlay() {
        String m = manufacturer();
        return m.contains("qiku") || m.contains("360");
    }

    private static String manufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * Reads android.os.SystemProperties.get by reflection because that class is hidden from the
     * SDK; any failure, including a missing class, yields the empty string, which
     * usesCompatOverlay treats as absent.
     */
    static String systemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
