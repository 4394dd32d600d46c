/*
 * Turns a PushData built from a push into an on-screen action chosen by a numeric type: 0 for
 * upgrades, 1 for app recommendations and 3 for emergency notices. Types 0 and 1 open
 * PushWindowActivity in a new task with the PushData as a parcelable extra. Type 3 either posts an
 * OnEmergencyPushEvent through EventBus or dismisses the emergency dialog through VersionChecker.
 * Nothing is dispatched unless the data has both a package name and a url.
 */
package com.common.firebase.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinono.callfree.modules.event.OnEmergencyPushEvent;
import com.prinono.callfree.modules.version.VersionChecker;

import app.util.SystemUtil;

import org.greenrobot.eventbus.EventBus;

public class PushDispatcher {

    /**
     * Returns the installed versionCode of a package, or 0 when the name is null or the package is
     * not found.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        if (packageName == null)
            return 0;
        PackageManager pckMan = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pckMan.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void dispatchPush(Context context, PushData data, int type) {

        if (!TextUtils.isEmpty(data.packageName) && !TextUtils.isEmpty(data.url)) {
            switch (type) {
                case 0:
                    if (TextUtils.isEmpty(data.versionCode) || data.versionCode == "") {
                        data.versionCode = "0";
                    }
                    // Upgrade popups are only shown for this app's own package
                    if (TextUtils.equals("com.textfun.text.free.call", data.packageName)) {

                        // The popup opens only when the pushed code is strictly greater. For
                        // example, a pushed "57" against an installed 56 opens it, while "56", or
                        // an unparsable string left at 0, does not.
                        int curAppVersionCode = getAppVersionCode(context, data.packageName);
                        int pushAppVersionCode = 0;
                        try {
                            pushAppVersionCode = Integer.parseInt(data.versionCode);
                        } catch (NumberFormatException e) {

                        }
                        if (pushAppVersionCode > curAppVersionCode) {
                            Intent intent = new Intent();
                            intent.setClass(context, PushWindowActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(PushData.EXTRA_PUSH_DATA, data);
                            context.startActivity(intent);
                        }
                    }
                    break;
                case 1:
                    // A recommendation is skipped when the target app is already installed.
                    if (!SystemUtil.isAppInstalled(context, data.packageName)) {
                        Intent intent = new Intent();
                        intent.setClass(context, PushWindowActivity.class);
                        intent.putExtra(PushData.EXTRA_PUSH_DATA, data);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                case 3:
                    if (data != null) {
                        String emergency = data.emergency;
                        String des = data.content;
                        // A missing or "false" emergency flag closes any emergency dialog that is
                        // shown. Any other flag posts the content to subscribers, but only when
                        // the content is non-empty.
                        if (TextUtils.isEmpty(emergency) || "false".equals(emergency)) {
                            VersionChecker.dismissEmergencyDialog();
                        } else if (!TextUtils.isEmpty(des)) {
                            EventBus.getDefault().post(new OnEmergencyPushEvent(des));
                        }
                    }
                    break;
            }
        }
    }
}
