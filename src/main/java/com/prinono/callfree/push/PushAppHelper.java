/*
 * Picks the pushed app from RecommendAppHelper's list of uninstalled apps, so the first missing
 * recommended app wins and that list's order decides which one shows.
 */
package com.prinono.callfree.push;

import android.content.Context;

import com.prinono.callfree.modules.entity.PushAppInfo;

import app.util.SystemUtil;

import java.util.List;

/**
 * The app shown as the pushed icon on the dial screen: the first recommended app not installed.
 */
public class PushAppHelper {

    /** Null when every recommended app is installed. */
    public static PushAppInfo getShowPushInfo2(Context context) {
        List<PushAppInfo> apps = RecommendAppHelper.getUninstalledRecommendApps(context);
        // A null context also ends here, because RecommendAppHelper returns an empty list for it.
        return apps.isEmpty() ? null : apps.get(0);
    }

    /**
     * Gives false for a null context without asking the system.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        return context != null && SystemUtil.isAppInstalled(context, packageName);
    }
}
