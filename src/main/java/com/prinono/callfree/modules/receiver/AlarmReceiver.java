/*
 * Handles scheduled broadcasts sent to this receiver, dispatching on the intent action. The four
 * static builders create explicit intents for the expiry, remote refresh, wakeup and tracker
 * actions; the check-in action has no builder here. Expiry runs the expiration check. Check-in
 * shows a notification when it is enabled for the current user. Wakeup does nothing. Remote
 * refresh posts an EventBus event. The tracker action logs a one-time analytics event.
 */
package com.prinono.callfree.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.event.RefreshRemoteBCUIEvent;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import app.util.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;

public class AlarmReceiver extends BroadcastReceiver {
    public static Intent alarmExpiredIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.prinono.messages.external.receiver.ALARM_EXPIRED");
        return intent;
    }

    public static Intent remoteBcIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.prinono.callfree.action.REMOTE_BC");
        return intent;
    }

    public static Intent serviceWakeupIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.textfun.text.free.call.action.SERVICE_WAKEUP");
        return intent;
    }

    public static Intent putTrackerIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.textfun.text.free.call.action.PUT_TRACKER_CS");
        return intent;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Intents without an action are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("com.prinono.messages.external.receiver.ALARM_EXPIRED")) {
            TextFunUtils.checkExpiration(context);
        } else if (action.equals("com.prinono.callfree.action.ALARM_CHECK_IN")) {
            intent.getLongExtra("trigger_time", 0L);
            CommonUser user = CommonUser.getCurrentUser();
            // The check-in flag is stored with the user's uid as its key and defaults to off; this
            // branch needs a signed-in user.
            boolean checkInEnabled = SettingsStore.getInstance().getBoolean(user.getUid(), false);
            if (checkInEnabled) {
                MessagingNotification.showCheckInNotification(context);
                AnalyticsTracker.logEvent(context, "notification_check_in");
            }
        }else if(TextUtils.equals(action,"com.textfun.text.free.call.action.SERVICE_WAKEUP")){
            // nothing to do on wakeup
        } else if (TextUtils.equals(action, "com.prinono.callfree.action.REMOTE_BC")) {
            // This only posts the event; any refresh is done by its EventBus subscribers.
            EventBus.getDefault().post(new RefreshRemoteBCUIEvent());
        } else if(TextUtils.equals(action,"com.textfun.text.free.call.action.PUT_TRACKER_CS")){
            SettingsStore settingsStore = SettingsStore.getInstance();
            // pref_put_tracker_call_sms is set before logging, so the event is sent only while
            // that flag is unset. A recorded call or SMS success counts as an old user; anything
            // else counts as new.
            boolean isCalSms = settingsStore.getBoolean("pref_put_tracker_call_sms",false);
            if (!isCalSms){
                boolean calSms = settingsStore.getBoolean("pref_call_or_sms_sucess",false);
                settingsStore.putBoolean("pref_put_tracker_call_sms",true);
                if (calSms) {
                    AnalyticsTracker.logEvent(context, "weekly_push_old_user");
                }else {
                    AnalyticsTracker.logEvent(context, "weekly_push_new_user");
                }
            }
        }

    }
}
