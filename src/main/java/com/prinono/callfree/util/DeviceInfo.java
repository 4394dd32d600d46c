/*
 * Keeps a few Build identity fields as key/value pairs, copying them into a map once at class
 * load, and reads screen size in pixels from a Resources' display metrics.
 */
package com.prinono.callfree.util;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class DeviceInfo {
    private static final String[] deviceInfo = {
            "HARDWARE", Build.HARDWARE,
            "MODEL", Build.MODEL,
            "BRAND", Build.BRAND,
            "MANUFACTURER", Build.MANUFACTURER
    };
    private static final HashMap<String, String> deviceInfoMap = CollectionFactory.newHashMap();

    static {
        CollectionFactory.newHashMap();
        final ArrayList<String> deviceInfoFormattedLine = CollectionFactory.newArrayList();
        // The array alternates key, value, so its 8 entries give 4 pairs; for i = 1, index 2 is
        // "MODEL" and index 3 holds Build.MODEL.
        final int length = deviceInfo.length / 2;
        for (int i = 0; i < length; ++i) {
            final String key = deviceInfo[i * 2];
            final String value = deviceInfo[i * 2 + 1];
            deviceInfoMap.put(key, value);
            deviceInfoFormattedLine.add(key + "=" + value);
        }
        String deviceInfoFormatted = "[" + TextUtils.join(" ", deviceInfoFormattedLine) + "]";
    }

    public static int getScreenHeight(Resources resources) {
        return resources.getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Resources resources) {
        return resources.getDisplayMetrics().widthPixels;
    }
}
