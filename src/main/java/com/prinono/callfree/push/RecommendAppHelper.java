/*
 * Builds the fixed list of recommended apps from string and drawable resources each time it is
 * asked, then filters it against what is installed. PushAppHelper takes the first entry left.
 * Nothing is cached, so the labels follow the current locale and installs made since the last call
 * are seen.
 */
package com.prinono.callfree.push;

import android.content.Context;

import com.prinono.callfree.modules.entity.PushAppInfo;
import com.textfun.text.free.call.R;

import app.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps this app recommends (the same ones RecommendActivity offers): call recorder and
 * caller ID.
 */
public class RecommendAppHelper {
    static final String ACR_PACKAGE = "call.recorder.automatic.acr";
    static final String CALLER_ID_PACKAGE = "caller.id.phone.number.block";

    /**
     * The order of the adds is the order of preference: the call recorder comes before caller ID,
     * so while both are missing the recorder is the one pushed.
     */
    static List<PushAppInfo> getRecommendApps(Context context) {
        List<PushAppInfo> apps = new ArrayList<PushAppInfo>();
        apps.add(app(context, ACR_PACKAGE, R.string.recommend_acr_title, R.string.recommend_acr_tips1,
                R.drawable.ic_recommend_acr));
        apps.add(app(context, CALLER_ID_PACKAGE, R.string.recommend_callerid_title,
                R.string.recommend_callerid_tips1, R.drawable.ic_recommend_callerid));
        return apps;
    }

    private static PushAppInfo app(Context context, String packageName, int titleRes, int detailRes, int iconRes) {
        PushAppInfo info = new PushAppInfo();
        info.mPackageName = packageName;
        info.mMarketUri = "market://details?id=" + packageName;
        // Points by numeric resource id at an icon inside this app's own resources, so the icon
        // can be passed around as a URI string.
        info.mAppIcon = "android.resource://" + context.getPackageName() + "/" + iconRes;
        info.mApptitle = context.getString(titleRes);
        info.mAppDetail = context.getString(detailRes);
        return info;
    }

    /** The recommended apps that are not installed, in order; empty when all are. */
    public static List<PushAppInfo> getUninstalledRecommendApps(Context context) {
        List<PushAppInfo> result = new ArrayList<PushAppInfo>();
        // Without a context neither the labels nor the install check can be had, so the answer is
        // an empty list rather than null.
        if (context == null) {
            return result;
        }
        for (PushAppInfo info : getRecommendApps(context)) {
            if (!SystemUtil.isAppInstalled(context, info.mPackageName)) {
                result.add(info);
            }
        }
        return result;
    }
}
