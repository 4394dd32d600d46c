/*
 * Receives Firebase Cloud Messaging pushes and routes each one that has a non-empty data map down
 * one of three paths. Pushes carrying the call-provider account key, or the provider value matched
 * in onMessageReceived, go to the TwilioManager singleton. Pushes without a notification part go
 * to the incoming-text handler, and pushes with one go to the notification handler, which branches
 * on the data key msg_type. That handler turns each type into a local notice through
 * CallLogManager, a popup through PushDispatcher, user-field updates followed by EventBus posts,
 * or a MainActivity launch for credits. The only state kept between messages is one reused
 * analytics Bundle.
 */
package com.common.firebase.fcm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.common.firebase.database.CommonUser;
import com.common.firebase.push.PushData;
import com.common.firebase.push.PushDispatcher;
import com.common.twilio.TwilioManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.billing.ReceiveSmsFetcher;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.UpdateEarnCreditAdapterEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reused for each logged-out analytics event and cleared before it is filled, so no key from
     * an earlier message is sent again.
     */
    Bundle smsExtras = null;

    /**
     * Starts a received-SMS fetch and ignores its outcome: both callbacks are empty, so neither
     * success nor a failure with an invalid token changes anything here.
     */
    private void refreshCredits() {

        ReceiveSmsFetcher fetcher = new ReceiveSmsFetcher();

        fetcher.fetchReceivedSms(new ReceiveSmsFetcher.ReceiveSmsCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(boolean tokenInvalid) {
            }
        });
    }


    /**
     * Handles pushes that have data but no notification part. Every such push is counted as
     * receive_sms_push before its type is read; only in_sms and in_im then do more work.
     */
    private void handleDataMessage(RemoteMessage message) {

        Log.v("FBMessagingService", "handleMessage() --> Enter");
        AnalyticsTracker.logEvent(this, "receive_sms_push");
        Map<String, String> map = message.getData();
        Log.v("FBMessagingService", "  getMessageType " + message.getMessageType() + " getCollapseKey "
                + message.getCollapseKey() + " getFrom " + message.getFrom()
                + " getMessageId " + message.getMessageId() + " getTo " + message.getTo()
                + " getSentTime " + message.getSentTime() + " getTtl " + message.getTtl());

        // Joins every key/value pair into one log line in the map iterator's order, e.g.
        // msg_type=in_sms and body=hi give " Key: msg_type value: in_sms ;  Key: body value: hi ;
        // ".
        StringBuilder mapToString = new StringBuilder();

        if (map != null) {
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                mapToString.append(" Key: " + key);
                mapToString.append(" value: " + map.get(key));
                mapToString.append(" ; ");
            }
        }

        Log.v("FBMessagingService", " map data: " + mapToString);

        String body = map.get("body");
        String fromNum = map.get("fromNum");
        String toNum = map.get("toNUm");
        String time = map.get("time");
        // Any other msg_type, or a missing one, falls through to the exit log with no further
        // work.
        String msgType = map.get("msg_type");

        Log.v("FBMessagingService", " msg_type: " + msgType);

        if ("in_sms".equals(msgType) || "in_im".equals(msgType)) {

            // Missing TextFun info is treated as logged out: the push is only recorded as
            // action_receive_sms_logout, with the recipient number under param_sms_flag, and the
            // method returns before the exit log.
            if (TextFunUtils.getTextFunInfo() == null) {
                if (smsExtras == null) {
                    smsExtras = new Bundle();
                }
                smsExtras.clear();
                smsExtras.putString("param_sms_flag", toNum);
                AnalyticsTracker.logEventWithBundle(this, "action_receive_sms_logout", smsExtras);
                return;
            } else {
                // With a session, the credit refresh only starts here; the analytics event is
                // logged right after it without waiting for the fetch.
                refreshCredits();
                AnalyticsTracker.logEvent(this, "action_receive_sms");
            }
        }
        Log.v("FBMessagingService", "handleMessage() --> Exit");
    }

    /**
     * Handles pushes that carry a notification part and picks the action from the data key
     * msg_type; an unknown or missing type only writes the enter and exit logs.
     */
    private void handleNotificationMessage(RemoteMessage message) {
        Log.v("FBMessagingService", "handleNotification() --> Enter");
        Map<String, String> map = message.getData();
        String notification_type = map.get("msg_type");
        // Number-recycle notices ignore the push's own text and use the localized string, passed
        // to CallLogManager in a fresh map holding just msg_type and body.
        if ("notify_recycle_num".equals(notification_type)) {
            String body = getString(R.string.noti_body_pretext_recycle_num);
            Map<String, String> mapToTranslate = new HashMap<>();
            mapToTranslate.put("msg_type", "notify_recycle_num");
            mapToTranslate.put("body", body);
            CallLogManager.handleNotifySms(getApplicationContext(), mapToTranslate);
        } else if ("notify_week_fee".equals(notification_type)) {
            // numperweek holds the fee in cents; CallUtils formats it for display before it fills
            // the localized weekly-fee template.
            String feePerWeekInCent = map.get("numperweek");
            String feePerWeek = CallUtils.formatCentsFromString(this, feePerWeekInCent, false);
            String text = getString(R.string.noti_body_pretext_mon_fee, feePerWeek);
            Map<String, String> mapToTranslate = new HashMap<>();
            mapToTranslate.put("msg_type", "notify_week_fee");
            mapToTranslate.put("body", text);
            CallLogManager.handleNotifySms(getApplicationContext(), mapToTranslate);
        } else if ("upgrade".equals(notification_type)) {
            // Upgrade pushes copy the title, content, package, links and version fields and
            // dispatch as type 0, where PushDispatcher compares the pushed version code with the
            // installed one.
            PushData pushData = new PushData();
            pushData.title = map.get(PushData.KEY_TITLE);
            pushData.content = map.get(PushData.KEY_CONTENT);
            pushData.packageName = map.get(PushData.KEY_PACKAGE_NAME);
            pushData.url = map.get(PushData.KEY_URL);
            pushData.imageUrl = map.get(PushData.KEY_IMAGE_URL);
            pushData.versionCode = map.get(PushData.KEY_VERSION_CODE);
            pushData.versionName = map.get(PushData.KEY_VERSION_NAME);
            Log.d("FBMessagingService", "push data : " + pushData.toString());
            PushDispatcher.dispatchPush(this, pushData, 0);
        } else if ("emergency".equals(notification_type)) {
            // Emergency pushes dispatch as type 3. PushDispatcher acts only when the package name
            // and url are both non-empty, so these keys must be present even though the emergency
            // path does not show them.
            PushData pushData = new PushData();
            pushData.packageName = map.get(PushData.KEY_PACKAGE_NAME);
            pushData.url = map.get(PushData.KEY_URL);
            pushData.content = map.get(PushData.KEY_CONTENT);
            pushData.emergency = map.get(PushData.KEY_EMERGENCY);
            PushDispatcher.dispatchPush(this, pushData, 3);
        } else if ("recommend_app".equals(notification_type)) {
            // Recommended-app pushes dispatch as type 1, which shows the popup only while the
            // named package is not installed.
            PushData pushData = new PushData();
            pushData.title = map.get(PushData.KEY_TITLE);
            pushData.content = map.get(PushData.KEY_CONTENT);
            pushData.packageName = map.get(PushData.KEY_PACKAGE_NAME);
            pushData.url = map.get(PushData.KEY_URL);
            pushData.imageUrl = map.get(PushData.KEY_IMAGE_URL);
            PushDispatcher.dispatchPush(this, pushData, 1);
        } else if ("theme".equals(notification_type)) {
            PushData pushData = new PushData();
            pushData.theme = map.get(PushData.KEY_THEME);
            pushData.packageName = map.get(PushData.KEY_PACKAGE_NAME);
            pushData.url = map.get(PushData.KEY_URL);
            PushDispatcher.dispatchPush(this, pushData, 2);
        } else if ("invite_reward".equals(notification_type)) {
            // Invite rewards need a signed-in user with a uid; otherwise the push is dropped
            // before any notice or field update, and the exit log is skipped.
            CommonUser currentUser = CommonUser.getCurrentUser();
            if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                return;
            }

            String title_str = map.get("push_credit_title");
            String content_str = map.get("push_credit_content");
            String dollar_str = map.get("push_credit_dollar");
            String invite_quantity_str = map.get("invite_quantity");
            String invite_credit_str = map.get("invite_credit");

            // The notice text is the push's push_credit_content, shown under the msg_type
            // notify_got_credit rather than the incoming type.
            Map<String, String> mapToTranslate = new HashMap<>();
            mapToTranslate.put("msg_type", "notify_got_credit");
            mapToTranslate.put("body", content_str);
            CallLogManager.handleNotifySms(getApplicationContext(), mapToTranslate);

            // The dollar, invite-count and invite-credit values are stored as the strings
            // received. The two EventBus posts come after, so listeners for the earn-credit list
            // and for change type 1 read the updated fields.
            currentUser.setDollars(dollar_str);
            currentUser.setInviteTotal(invite_quantity_str);
            currentUser.setInviteCredit(invite_credit_str);

            EventBus.getDefault().post(new UpdateEarnCreditAdapterEvent());

            CommonUserDataChangedEvent event = new CommonUserDataChangedEvent();
            event.setChangeType(1);
            EventBus.getDefault().post(event);
        } else if ("credit".equals(notification_type)) {

            String title_str = map.get("push_credit_title");
            String content_str = map.get("push_credit_content");
            String credit_str = map.get("push_credit_credit");
            String push_auth = map.get("string_push_auth");

            // The credit push is forwarded only when the credit, a signed-in uid and the auth
            // string are all non-empty. The extras keep the push's key names so MainActivity reads
            // them unchanged; NEW_TASK is required to start an activity from a Service context.
            try {
                if (!TextUtils.isEmpty(credit_str) && CommonUser.getCurrentUser() != null
                        && !TextUtils.isEmpty(CommonUser.getCurrentUser().getUid()) && !TextUtils.isEmpty(push_auth)) {

                    Bundle bundle = new Bundle();
                    bundle.putString("msg_type", "credit");
                    bundle.putString("push_credit_title", title_str);
                    bundle.putString("push_credit_content", content_str);
                    bundle.putString("push_credit_credit", credit_str);
                    bundle.putString("string_push_auth", push_auth);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } catch (NumberFormatException e) {
                Log.w("FBMessagingService", "parse credit failed. " + e.getMessage());
            }
        }
        Log.v("FBMessagingService", "handleNotification() --> Exit");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }

        // Pushes whose data map is missing or empty are ignored, even when they carry a
        // notification part.
        Map<String, String> map = message.getData();
        if (map != null && map.size() > 0) {

            RemoteMessage.Notification notification = message.getNotification();
            // The call-provider check comes first, so such a push never reaches the handlers
            // below, whether or not it has a notification part; if getInstance() returns null the
            // push is dropped.
            if (map.containsKey("twi_account_sid") || map.containsValue("plivo")) {
                TwilioManager twilioManager = TwilioManager.getInstance();
                if (twilioManager != null) {
                    twilioManager.processFcmMessage(map);
                }
            } else {
                // Only the presence of a notification part picks the handler; both handlers still
                // read their type from the data map.
                if (notification == null) {
                    handleDataMessage(message);
                } else {
                    handleNotificationMessage(message);
                }
            }
        }
    }
}
