/*
 * Sends one text message to a single recipient through a server API rather than the phone's radio,
 * and tracks the stored message by its content URI. send checks the network, the user's numbers
 * and the send mode, builds a signed parameter map, moves the message to the outbox and posts the
 * request. The callback then either records a network failure or passes the body to
 * handleSendResponse, which parses the server result, updates the user's remaining count and posts
 * events. Preferences keyed by the message URI hold start times that the interval reporters read
 * and clear. Both callback paths end by quitting the looper given to the constructor.
 */
package com.prinono.callfree.modules.msg.transaction.send;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Log;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.modules.event.SendRejectedEvent;
import com.prinono.callfree.modules.entity.SendResult;
import com.prinono.callfree.modules.event.OnSendSmsFailedEvent;
import com.prinono.callfree.modules.event.SendMessageSuccessEvent;
import com.prinono.callfree.modules.msg.popup.PopupService;
import com.prinono.callfree.modules.msg.transaction.DirectSmsTransaction;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverManager;
import com.prinono.callfree.modules.msg.transaction.TransactionBroadcaster;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.ServiceStarter;
import com.prinono.callfree.util.SettingsStore;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import app.util.SystemUtil;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * send returns false right after posting the request, so completion is signalled only through the
 * callbacks and the looper quit, not through the return value.
 */
public class SmsSingleRecipientSender  extends DirectSmsTransaction {
    /**
     * Replaced in send by its cleaned, normalized and formatted form before it goes into the
     * request and the signature.
     */
    private String recipient = null;
    /**
     * Quit once the server outcome has been handled, which ends the loop of whoever is running it
     * for this send.
     */
    private final Looper looper;
    /**
     * Identifies the stored message for folder moves and broadcasts, and forms part of the
     * preference keys that hold this message's timing data.
     */
    private Uri messageUri;
    /**
     * 4 selects the dedicated number as sender; any other value uses the free number or quick
     * token, and 0 additionally requires the quick token.
     */
    private int sendMode = 2;


    public SmsSingleRecipientSender(Context context, String recipient, String message, long threadId, int requestCode,  Uri messageUri, Looper looper, int mode) {
        super(context, null, message, threadId);
        this.recipient = recipient;
        this.messageUri = messageUri;
        this.looper = looper;
        this.sendMode = mode;
    }

    /**
     * Logs a client-side failure, such as an unparseable or missing response, under the generic
     * server-fail event name.
     */
    private void reportSendFailure(String errorMsg, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", errorMsg);
        bundle.putString("errorCode", String.valueOf(errorCode));
        AnalyticsTracker.logEventWithBundle(context, "messages_send_server_fail", bundle);
    }

    /**
     * The event name is chosen by a substring of the server text: messages containing "Twilio
     * error" go to their own event, everything else to the generic fail event.
     */
    private void reportServerError(String errorMsg, int errorCode) {
        if (errorMsg.contains("Twilio error")) {
            Bundle bundle = new Bundle();
            bundle.putString("errorMsg", errorMsg);
            bundle.putString("errorCode", String.valueOf(errorCode));
            AnalyticsTracker.logEventWithBundle(context, "msg_send_fail_twilio",
                    bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("errorMsg",  errorMsg);
            bundle.putString("errorCode", String.valueOf(errorCode));
            AnalyticsTracker.logEventWithBundle(context, "messages_send_server_fail", bundle);
        }
    }

    /**
     * Final step of every failure path: the message is marked failed, listeners are told the send
     * is done, and a failure alert is shown.
     */
    private void messageFailedToSend(Uri uri, int errorCode) {
        if (LinkLogger.isLoggable("Mms", Log.VERBOSE)) {
            LinkLogger.debug("Mms", " messageFailedToSend msg failed" + " uri: " + uri
                    + " error: " + errorCode);
        }
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", String.valueOf(errorCode));
        AnalyticsTracker.logEventWithBundle(context, "tf_send_msg_failed", bundle);
        // The send mode and numeric code are stored with the failed message, so a timeout (23) and
        // a handshake failure (22) remain distinguishable afterwards.
        AddressUtils.moveMessageToFolder(context, uri, Sms.MESSAGE_TYPE_FAILED,
                String.valueOf(sendMode), errorCode);


        TransactionBroadcaster.sendMessageDone(context, uri);
        MessagingNotification.showSendFailedAlerting(context.getApplicationContext(), true);
    }

    /**
     * Used before the early throws in send so that start times stored for a message that never
     * reached the server do not linger in preferences.
     */
    private void clearSendTimes() {
        if (context != null) {
            SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();
            edit.remove("send_sms_" + messageUri);
            edit.remove("send_sms_total_time_" + messageUri);
            edit.commit();
        }
    }
    /**
     * Overwrites the stored start time with the request time, so the later response interval is
     * measured from the request rather than from the original start. Example: start 1000 ms, now
     * 3500 ms logs "2.5" and stores 3500.
     */
    private void reportRequestInterval() {
        if (context != null) {
            int count = SettingsStore.getInstance().getInt("pref_report_send_time_count",
                    0);
            long startTime = SettingsStore.getInstance().getLong("send_sms_" + messageUri,
                    0);
            // The count is only incremented in reportResponseIntervals, so at most ten messages
            // per install are timed; a missing start time (0) skips reporting.
            if (count < 10 && startTime > 0) {
                long endTime = System.currentTimeMillis();
                SettingsStore.getInstance().putLong("send_sms_" + messageUri, endTime);
                Bundle bundle = new Bundle();
                bundle.putString("interval", "" + (endTime - startTime) / 1000f);
                AnalyticsTracker.logEventWithBundle(context,
                        "tf_click_to_request_interval", bundle);
            }
        }
    }

    /**
     * Reports two timings from separate start keys and separate ten-report caps, removing each key
     * once it has been reported, then commits all edits together.
     */
    private void reportResponseIntervals() {
        if (context != null) {
            SharedPreferences.Editor edit = SettingsStore.getInstance().getEditor();

            int count = SettingsStore.getInstance().getInt("pref_report_send_time_count",
                    0);
            long startTime = SettingsStore.getInstance().getLong("send_sms_" + messageUri,
                    0);
            if (count < 10 && startTime > 0) {
                long endTime = System.currentTimeMillis();
                float interval = (endTime - startTime) / 1000f;

                // Removing the key means a repeated callback for the same URI finds startTime 0
                // and logs nothing.
                edit.remove("send_sms_" + messageUri);
                Bundle bundle = new Bundle();
                bundle.putString("interval", "" + interval);
                AnalyticsTracker.logEventWithBundle(context, "tf_send_response_interval",
                        bundle);
                count++;
                edit.putInt("pref_report_send_time_count", count);
            }

            // The second timing uses its own start key, which reportRequestInterval does not
            // overwrite, so it covers the whole span from the original start to the response.
            count = SettingsStore.getInstance()
                    .getInt("pref_report_send_total_time_count", 0);
            startTime = SettingsStore.getInstance().getLong("send_sms_total_time_" +
                    messageUri, 0);
            if (count < 10 && startTime > 0) {
                long endTime = System.currentTimeMillis();
                float interval = (endTime - startTime) / 1000f;
                edit.remove("send_sms_total_time_" + messageUri);
                Bundle bundle = new Bundle();
                bundle.putString("interval", "" + interval);
                AnalyticsTracker.logEventWithBundle(context,
                        "tf_send_response_total_interval", bundle);
                count++;
                edit.putInt("pref_report_send_total_time_count", count);
            }
            edit.commit();
        }
    }

    /**
     * Validation failures throw before the message leaves its current folder; after the outbox
     * move the request is asynchronous and failures are reported through messageFailedToSend.
     */
    @Override
    public boolean send(long threadId) throws CallLogException {
        Logger2.logDebug("Mms", "sendMessage token: " + threadId);
        // Each early exit clears the stored timings first, so no interval is later reported for a
        // send that never happened.
        if (!SystemUtil.isNetworkConnected(context)) {
            clearSendTimes();
            throw new CallLogException("Cannot send text free message without network.");
        }
        CommonUser commonUser = CommonUser.getCurrentUser();
        // The inherited dest field serves as the message body here and in the signature below.
        if (dest == null) {
            clearSendTimes();
            throw new CallLogException("Null message body or have multiple destinations.");
        }
        AnalyticsTracker.logEvent(context, "msg_local_service_ready");
        String twilioPhone = commonUser.getTFPhoneNum();
        String ServerFreeNum = commonUser.getFreeNumber();
        String uniqueId = commonUser.getQuickToken();
        String uid = commonUser.getAccountInfo().getUid();
        String device = commonUser.getAccountInfo().getQuickToken();

        Logger2.logDebug("->TSmsSingleRecipientSender", "sendMessage@111 -->  SEND SMS: " + uniqueId);
        // In mode 4 the dedicated number must exist. In other modes the sender is the free number
        // when set, otherwise the quick token; for example, an empty free number and token "abc"
        // give from = "abc".
        if (sendMode == 4) {// twilio mode
            if (TextUtils.isEmpty(twilioPhone)) {
                clearSendTimes();
                throw new CallLogException("Null twilio number.");
            }
        } else {
            if (sendMode == 0  && TextUtils.isEmpty(uniqueId)) {
                clearSendTimes();
                throw new CallLogException("Null register number.");
            }
            if (!TextUtils.isEmpty(ServerFreeNum)) {
                twilioPhone = ServerFreeNum;
            } else {
                twilioPhone = uniqueId;
            }
        }

        // Cleaning and normalizing happen before formatting, and the formatted value is what the
        // signature covers.
        if (!TextUtils.isEmpty(recipient)) {
            String number = PhoneNumberUtils2.cleanNumber(recipient);
            recipient = PhoneNumberUtils2.normalizeNumber(number);
        }
        // prepare request params
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("device", device);
        if (!TextUtils.isEmpty(twilioPhone)) {
            map.put("from", twilioPhone);
        }
        if (!TextUtils.isEmpty(recipient)) {
            recipient = PhoneNumberUtils2.formatNumber(recipient);
            map.put("to", recipient);
        }
        String asciiMsg = "";
        if (!TextUtils.isEmpty(dest)) {
            try {
                // Encodes the body as UTF-8 and decodes it with the platform default charset; on
                // Android that default is UTF-8, so the text normally round-trips unchanged.
                asciiMsg = new String(dest.getBytes("UTF-8"));
                map.put("body", asciiMsg);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The popup service is started with different action codes before the request (20), on
        // network failure (22) and on a server response (21).
        Intent intent = PopupService.createActionIntent(context.getApplicationContext(), 20, 10);
        if (intent != null) {
            ServiceStarter.startServiceSafely(context, intent,"TS - 162" );
        }

        String type = "package";
        map.put("type", type);
        // The md5 is built from the same sender, recipient, body and type values placed in the
        // map, so any change to those values or their order must be made on both sides.
        map.put("md5", RequestSigner.md5((device + twilioPhone + recipient
                + asciiMsg + type + TwilioManager.getInstance().getCredential() + CallUtils.getAppSignatureHashFor(context)+ CipherUtils.getCipherKeyFromJNI()).getBytes()));
        map.put("version", "2.3.5");
        // Must run before the request so the response timing starts at the moment of the request.
        reportRequestInterval();
        // Move the message to the outbox before the request, so a fast reply's folder is kept.
        if (!AddressUtils.moveMessageToFolder(context, messageUri, Sms.MESSAGE_TYPE_OUTBOX,
                String.valueOf(sendMode), 0)) {
            throw new CallLogException("SmsMessageSender.sendMessage: couldn't " +
                    "move message to outbox: " + messageUri);
        }
        // Network-level failures arrive in onFault; any HTTP body arrives in onSuccess, including
        // server-side rejections, which handleSendResponse sorts out.
        ApiRequests.postPurchase(map, new ApiCallback(new ResultCallback() {

            @Override
            public void onFault(String errMsg, Throwable t) {
                Intent intent = PopupService.createActionIntent(context.getApplicationContext(),22, 10);
                if (intent != null) {
                    ServiceStarter.startServiceSafely(context, intent,"TS - 325" );
                }
                reportResponseIntervals();
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", errMsg);
                AnalyticsTracker.logEventWithBundle(context,
                        "messages_send_network_fail", bundle);
                // Maps the exception type to a failure code: timeout 23, SSL handshake 22,
                // anything else 24.
                if (t instanceof SocketTimeoutException) {
                    messageFailedToSend(messageUri, 23);
                } else if (t instanceof SSLHandshakeException) {
                    messageFailedToSend(messageUri, 22);
                } else {
                    messageFailedToSend(messageUri, 24);
                }

                // Quitting here, and at the end of handleSendResponse, is the only release of the
                // caller's loop, since send itself returns immediately.
                looper.quit();
            }

            @Override
            public void onSuccess(String response) {
                Intent intent = PopupService.createActionIntent(context.getApplicationContext(), 21, 10);
                if (intent != null) {
                    ServiceStarter.startServiceSafely(context, intent, "TS - 297");
                }
                AnalyticsTracker.logEvent(context, "msg_server_ready");
                reportResponseIntervals();
                handleSendResponse(response);
            }
        }));
        return false;
    }

    /**
     * Returns nothing: each outcome is expressed through preferences, user data, events,
     * broadcasts and the message folder, and the looper is quit after every branch, including the
     * caught exceptions.
     */
    public void handleSendResponse(String response) {
        try {
            Gson gson = new Gson();
            Type type = new TypeToken<SendResult>() {
            }.getType();
            SendResult result = gson.fromJson(response, type);
            if (result != null) {
                if (result.result) {
                    SettingsStore.getInstance().putBoolean("sendMessageState", true);
                    EventBus.getDefault().post(new SendMessageSuccessEvent());
                    CommonUser commonUser = CommonUser.getCurrentUser();
                    // The server's remaining count replaces the locally stored text count and is
                    // saved straight away.
                    commonUser.setTextCount(String.valueOf(result.sms_remaining));
                    commonUser.saveUserInfo();
                    boolean trackerCallSms = SettingsStore.getInstance().getBoolean("pref_put_tracker_call_sms", false);
                    boolean callSmsSuccess = SettingsStore.getInstance().getBoolean("pref_call_or_sms_sucess", false);
                    // The flag is set only when both flags are still false.
                    if (!trackerCallSms && !callSmsSuccess ) {
                        SettingsStore.getInstance().putBoolean("pref_call_or_sms_sucess", true);
                    }

                    // Tells the receiver manager that this URI was sent with RESULT_OK and that
                    // the next queued message may go out.
                    Intent smsMessage = new Intent(context, SmsReceiverManager.class);
                    smsMessage.setAction("com.prinono.callfree.transaction.MESSAGE_SENT");
                    smsMessage.putExtra("SendNextMsg", true);
                    // result has integer
                    smsMessage.putExtra("result", Activity.RESULT_OK);
                    smsMessage.setData(messageUri);
                    context.sendBroadcast(smsMessage);
                    Bundle bundle = new Bundle();
                    bundle.putString("user_time", String.valueOf(System.currentTimeMillis()));
                    AnalyticsTracker.logEventWithBundle(context, "msg_send_success", bundle);

                    Intent popup = PopupService.createActionIntent(context.getApplicationContext(), 21, 10);
                    if (popup != null) {
                        ServiceStarter.startServiceSafely(context, popup, "TS - 297");
                    }
                } else {
                    AnalyticsTracker.logEvent(context, "msg_fail_last");
                    int errorCode = -1;
                    String tip = result.message;
                    if (!TextUtils.isEmpty(tip)) {
                        // Only a message with exactly one colon is treated as "number:text"; for
                        // example "5:Bad number" gives code 5 + 16 = 21. A non-numeric prefix
                        // throws NumberFormatException, which lands in the generic catch with code
                        // 27.
                        String[] parts = tip.split(":");
                        if (parts.length == 2) {
                            ErrorInfo errorInfo = new ErrorInfo();
                            errorInfo.errorCode = Integer.parseInt(parts[0]) +
                                    16;
                            errorInfo.errorMessage = parts[1];
                            CallLogManager.getInstance().onMsgEvent(errorInfo);
                        }
                        // The code reported and stored with the failure comes from the response's
                        // error_code field, not from the message prefix, and is 0 when that field
                        // is absent.
                        JSONObject object = new JSONObject(response);
                        errorCode = object.optInt("error_code", 0);
                        // Code 422 posts a rejection event in addition to the failure handling
                        // below.
                        if (errorCode == 422) {
                            SendRejectedEvent event = new SendRejectedEvent();
                            EventBus.getDefault().post(event);
                        }
                        // Plan-related failures are recognized by substring; an expired
                        // subscription is split by the is_trial flag into the free-limit and
                        // expired events.
                        if (tip.contains("Insufficient package remaining")) {
                            EventBus.getDefault().post(new OnSendSmsFailedEvent(OnSendSmsFailedEvent.ERROR_INSUFFICIENT));
                        } else if (tip.contains("subscription expired")) {
                            if (result.is_trial == 1) {
                                EventBus.getDefault().post(new OnSendSmsFailedEvent(OnSendSmsFailedEvent.ERROR_FREE_LIMITED));
                            } else {
                                EventBus.getDefault().post(new OnSendSmsFailedEvent(OnSendSmsFailedEvent.ERROR_EXPIRED));
                            }
                        }
                        reportServerError(tip, errorCode);
                    } else {
                        // A failure without a message text is reported as invalid and filed with
                        // code 26.
                        errorCode = 26;
                        reportSendFailure("response_invalid_code", 26);
                    }
                    // Turns -1 into 26 before filing; in the text branch errorCode comes from
                    // optInt, so any other value is filed as it stands.
                    if (errorCode == -1) {
                        errorCode = 26;
                    }
                    messageFailedToSend(messageUri, errorCode);
                }
            } else {
                // A body that Gson parses to null, such as an empty string, is filed with code 28.
                AnalyticsTracker.logEvent(context, "msg_fail_last");
                reportSendFailure("response_is_null", 28);
                messageFailedToSend(messageUri, 28);
            }
        } catch (JsonParseException e) {
            AnalyticsTracker.logEvent(context, "msg_fail_last");
            reportSendFailure("result_parse_json_error", 25);
            messageFailedToSend(messageUri, 25);
        } catch (Exception e) {
            AnalyticsTracker.logEvent(context, "msg_fail_last");
            reportSendFailure("response_other_exception", 27);
            messageFailedToSend(messageUri, 27);
        }
        // Runs after every branch and after both catches, ending the loop for this send.
        looper.quit();
    }



}
