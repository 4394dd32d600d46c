/*
 * Handles a single broadcast action, a tap on the reminder notification. It logs the tap, removes
 * that notification and then launches InitialActivity the way a launcher icon tap would.
 */
package com.prinono.callfree.modules.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinono.callfree.modules.main.InitialActivity;

import app.util.AnalyticsTracker;

/**
 * Taps on the app's own notifications: the "open the app" reminder (CallUtils
 * buildActiveNotification) is dismissed and the app is opened.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String ACTION_CLICK_ACTIVE_APP = "com.textfun.text.free.call.CLICK_ACTIVE_APP_NOTIFI";
    private static final int ACTIVE_APP_NOTIFICATION_ID = 1606;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so nothing is logged or opened.
        if (intent == null || !ACTION_CLICK_ACTIVE_APP.equals(intent.getAction())) {
            return;
        }
        AnalyticsTracker.logEvent(context, "click_active_app_notification");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancel removes only the notification posted under this id with no tag.
            manager.cancel(ACTIVE_APP_NOTIFICATION_ID);
        }
        Intent launch = new Intent(context, InitialActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required because a receiver's context is not an Activity. With MAIN and
        // LAUNCHER, RESET_TASK_IF_NEEDED brings an existing app task forward as a launcher tap
        // would.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);
    }
}
