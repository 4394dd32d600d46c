/*
 * Handles quick replies typed on a wearable notification, along with broadcasts that turn that
 * feature on and off for this receiver instance. A reply broadcast has its RemoteInput text
 * extracted and trimmed to 500 characters. It then passes a chain of checks: active subscription,
 * remaining text quota, an own phone number, an acceptable reply and a send-frequency allowance.
 * Each failed check logs its own analytics event plus a shared failure event. A reply that passes
 * every check and carries a thread id is handed to SmsPopupUtilsService as a quick-reply intent.
 */
package com.prinono.callfree.modules.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import app.util.AnalyticsTracker;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.startup.SmsFrequencyChecker;
import com.prinono.callfree.modules.limit.SmsLimitNotifier;
import com.prinono.callfree.modules.msg.popup.SmsPopupUtilsService;
import com.prinono.callfree.modules.msg.popup.WakefulIntentService;
import com.prinono.callfree.util.CallUtils;

public class WearActionReceiver extends BroadcastReceiver {

    /**
     * This flag lives only on this receiver object and is changed by the enable and disable
     * actions.
     */
    private boolean sendEnabled = true;



    private void logSubscriptionFailure() {
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                "sms_sub_failed");
        AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                "msg_fail_first");
    }

    private boolean isValidRecipient(String recipient) {
        return !TextUtils.isEmpty(recipient)
                && !CallUtils.isSameMessagingPrefs(CallFreeApplication.getInstance(), recipient);
    }

    private boolean isSubscriptionActive() {
        // Any nonzero expiry date counts as an active subscription.
        return CommonUser.getCurrentUser().getDateExpired() != 0;
    }

    /**
     * The checks run in a fixed order. Only the first failing one is logged, and a frequency-limit
     * failure shows a notice instead of logging.
     */
    private void handleQuickReply(Context context, String reply, long threadId) {
        if (hasTextQuota()) {
            if (CallUtils.hasTfPhoneNum()) {
                // The reply text itself is validated here, so an empty reply lands in the
                // sms_text_empty branch.
                if (isValidRecipient(reply)) {
                    if (SmsFrequencyChecker.getInstance().isSendAllowed()) {
                        launchQuickReplyService(context, reply, threadId);
                    } else {
                        SmsLimitNotifier.getInstance().showLimitNotice();
                    }
                } else {
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                            "sms_text_empty");
                    AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                            "msg_fail_first");
                }
            } else {
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                        "sms_num_empty");
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                        "msg_fail_first");
            }
        } else {
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                    "sms_min_failed");
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                    "msg_fail_first");
        }
    }

    private void launchQuickReplyService(Context context, String reply, long threadId) {
        // A thread id of -1, which is the default when the extra is absent, skips sending without
        // logging anything.
        if (threadId != -1) {
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                    "msg_ready_quick_send_ok");
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                    "msg_ready_send_ok");
            Intent intent = new Intent(context.getApplicationContext(), SmsPopupUtilsService.class);
            intent.setAction("com.prinono.callfree.ACTION_QUICK_REPLY");
            intent.putExtra("com.prinono.callfree.EXTRAS_QUICKREPLY", reply);
            intent.putExtra("com.prinono.callfree.EXTRAS_THREAD_ID", threadId);
            WakefulIntentService.startWakefulService(context.getApplicationContext(), intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                "com.prinono.callfree.modules.wear.notifications.ACTION_WEAR")) {
            if (sendEnabled) {
                // No RemoteInput results leaves reply null, and it is later treated as an empty
                // string.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                CharSequence reply = null;
                if (remoteInput != null) {
                    reply = remoteInput.getCharSequence("com.prinono.callfree.modules.wear.notifications.QUICK_REPLY");
                }

                long threadId = intent.getLongExtra(
                        "com.prinono.callfree.modules.wear.notifications.EXTRA_THREAD_ID", -1);

                Bundle bundle = new Bundle();
                bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
                AnalyticsTracker.logEventWithBundle(CallFreeApplication.getInstance(),
                        "msg_send_click", bundle);
                AnalyticsTracker.logEvent(CallFreeApplication.getInstance(),
                        "click_send_sms_push");

                String replyString = reply == null ? "" : reply.toString();

                // Limit the reply to 500 characters
                if (replyString.length() > 500) {
                    replyString = replyString.substring(0, 500);
                }

                // The subscription check comes before the quota and number checks inside
                // handleQuickReply.
                if (isSubscriptionActive()) {
                    handleQuickReply(context, replyString, threadId);
                } else {
                    logSubscriptionFailure();
                }
            }
        } else if (intent.getAction().equals("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR_ENABLE_MESSAGES")) {
            sendEnabled = true;
        } else if (intent.getAction().equals("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR_DISABLE_MESSAGES")) {
            sendEnabled = false;
        }
    }

    public boolean hasTextQuota() {
        // Only the exact string "0" counts as no quota; any other count string passes.
        return !CommonUser.getCurrentUser().getTextCount().equals("0");
    }
}
