/*
 * Drives calls through TwilioManager from a long-lived service. Calls made through the binder
 * start, answer, reject, mute and hang up calls, and CallStateChangedEvent and RegisterStateEvent
 * posts on EventBus report how they progress. Each call's facts live in the shared callInfo and
 * callStatus fields. State changes become messages for CallEventHandler, which runs on one
 * background HandlerThread and writes the local call log, shows notifications and screens, and
 * broadcasts STATE_* actions. A second handler on the same looper restarts the service with LOGIN
 * every 12 hours to refresh tokens. Listeners on the device's own phone state show
 * RecommendActivity after ordinary calls end.
 */
package com.prinono.callfree.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.cysabex.localpreferences.widgets.LocalService;
import com.common.firebase.database.CommonUser;
import com.common.twilio.CallStateChangedEvent;
import com.common.twilio.RegisterStateEvent;
import com.common.twilio.TokenRefreshEvent;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.external.widget.callfloatingwindow.CallFloatWindow;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.calling.CallResultActivity;
import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.modules.calling.EndCallingActivity;
import com.prinono.callfree.modules.event.ChangeEndCallingEvent;
import com.prinono.callfree.modules.event.OnPreferencesChangedEvent;
import com.prinono.callfree.modules.msg.popup.PopupService;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.RingtonePlayer;
import com.prinono.callfree.modules.recommend.RecommendActivity;
import com.prinono.callfree.network.bean.GetCallResultResponse;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.ServiceStarter;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import app.util.AnalyticsTracker;
import lib.http.core.json.JsonUtils;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import app.util.SystemUtil;
import app.util.TextUtil;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallManagerService extends LocalService {
    /**
     * Action codes passed to PopupService.createActionIntent: 20 is sent when a call connects and
     * 22 on logout, while the end-call popup uses the literal 21.
     */
    protected static final int ACTION_SMS = 20;
    protected static final int ACTION_CALL_LOGOUT = 22;
    private static final String anonymous = "anonymous";
    /**
     * Message codes for CallEventHandler, alongside the literal 1002 that stops the ringtone. All
     * of them go to the same handler, so they must stay distinct. NUMBER_UPDATE reposts itself
     * every second while a call is up.
     */
    private static final int NUMBER_UPDATE = 101;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_END_CALL = 3;
    private static final int ADD_CALL_LOG = 4;
    private static final int MAKE_START_CALL = 1000;
    private static final int LOGIN_REFRESH = 1006;
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, so LOGIN_REFRESH runs every 12 hours.
     */
    private static final int LOGIN_CHECK_TIME = 1000 * 60 * 60 * 12;
    /**
     * A process-wide value that isSlotActive sets, getCallCount returns and the end-call case
     * resets to 1009.
     */
    public static int statusCode = 1009;
    private volatile Looper looper;
    private volatile CallEventHandler callEventHandler;
    private volatile LoginRefreshHandler loginRefreshHandler;
    private RingtonePlayer ringtonePlayer;
    /**
     * Becomes true only after a RegisterStateEvent with state 200. While it is false, answer,
     * reject, hang-up and mute do nothing and return false.
     */
    private volatile boolean registered = false;
    /**
     * Holds the current or last call. A new incoming ring or a successful dial replaces it. It is
     * read from the main thread, from binder calls and from the handler thread.
     */
    private CallLogInfo callInfo;
    /**
     * 1001 while ringing or dialing, 1002 once connected, and 1003 when idle or ended. It starts
     * at 1003, so markEnded ignores end events that arrive before any call.
     */
    private volatile int callStatus = 1003;
    private TwilioManager twilioManager;
    private TelephonyManager telephonyManager = null;
    private TelephonyCallbackListener callbackListener;
    private LegacyPhoneStateListener phoneStateListener;
    /**
     * Stays true until the first onStartCommand. onCreate and onStartCommand use it so that
     * starting the service does not call startForeground twice.
     */
    private volatile boolean firstStart = true;

    /**
     * Sets up callInfo for an incoming call, may ring, marks the call as ringing and queues
     * ADD_CALL_LOG so the log row and the incoming-call UI are handled on the handler thread.
     * Everything after that only logs analytics events.
     */
    private void startIncomingCall(String from, String callId) {
        callInfo = new CallLogInfo(newCallId(), CallLogInfo.CALL_TYPE_RECEIVED, callId);
        callInfo.fromNumber = from;
        callInfo.preTime = System.currentTimeMillis();
        // The app plays its own ringtone only when it cannot read phone state or the device's
        // phone is idle. During a ringing or active cellular call it stays quiet.
        boolean isSilent = !PermissionUtils.hasPhonePermissions(getApplicationContext()) || telephonyManager.getCallState
                () == TelephonyManager.CALL_STATE_IDLE;
        if (isSilent) {
            playRingtone();
        }
        callStatus = 1001;
        // obtainMessage binds the message to callEventHandler, so sendToTarget delivers it there.
        // The call_id sent is the id that came with the event.
        Message addLog = callEventHandler.obtainMessage();
        addLog.what = ADD_CALL_LOG;
        Bundle data = new Bundle();
        data.putString("from", from);
        data.putString("call_id", callInfo.callId);
        addLog.setData(data);
        addLog.sendToTarget();
        AnalyticsTracker.logEvent(getApplicationContext(), "coming_call");
        if (!PermissionUtils.isOverlayAllowed(getApplicationContext())) {
            AnalyticsTracker.logEvent(getApplicationContext(), "come_call_floating_no");
        } else {
            AnalyticsTracker.logEvent(getApplicationContext(), "come_call_floating");
        }
        if (!PermissionUtils.hasPhonePermissions(getApplicationContext())) {
            AnalyticsTracker.logEvent(getApplicationContext(), "come_call_phone_no");
        } else {
            AnalyticsTracker.logEvent(getApplicationContext(), "come_call_phone");
            if (CallFreeApplication.getInstance().inForeground) {
                AnalyticsTracker.logEvent(getApplicationContext(), "frontend_call_show");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (PermissionUtils.isOverlayAllowed(getApplicationContext())) {
                        AnalyticsTracker.logEvent(getApplicationContext(), "backend_call_show");
                    } else {
                        AnalyticsTracker.logEvent(getApplicationContext(), "backend_call_show_no");
                    }
                } else {
                    AnalyticsTracker.logEvent(getApplicationContext(), "backend_call_show");
                }
            }
        }
    }

    /**
     * Inserts one row into the system call log and also stores callId under the "reserve1" column.
     * An empty from writes nothing. Any failure on insert, such as a SecurityException when
     * call-log write permission is missing, is printed and the method returns normally.
     */
    private void writeCallLog(String from, long connTime, long endTime, int callType, String callId) {
        try {
            if (!TextUtils.isEmpty(from)) {
                // Duration counts only when both times make sense. For example, connTime 10,000
                // and endTime 75,500 give 65,500 / 1000 = 65 s. A connTime of 0 (never connected),
                // or an endTime not after connTime, gives 0.
                long duration = (endTime > connTime && connTime > 0) ? (endTime - connTime) / 1000L : 0;
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, from);
                values.put(CallLog.Calls.DATE, System.currentTimeMillis());
                values.put(CallLog.Calls.DURATION, duration);
                values.put(CallLog.Calls.TYPE, callType);
                values.put("reserve1", callId);
                getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The steps run in this order: the duration is stored on the newest local log row, the popup
     * service is started with action 21, and then the call-end result is requested asynchronously.
     */
    private void showEndCallPopup() {
        reportCallDuration();
        Intent intent = PopupService.createActionIntent(getApplicationContext(), 21, 11);
        if (null != intent) {
            ServiceStarter.startServiceSafely(getBaseContext(), intent, "CallManagerService - 621");
        }
        reportCallEnd();
    }

    /**
     * Reports the end of the call (its sid) to the server; the reply (the call's cost and the
     * balance left) is shown on EndCallingActivity for the call's local log row.
     */
    private void reportCallEnd() {
        // The row id is read before the request is sent. The result then opens EndCallingActivity
        // for the row that was newest when the call ended, not for a row added while the request
        // was pending.
        final long logId = ContactsDbHelper.getLastCallId(getBaseContext());
        ApiRequests.postCallEnd(new ApiCallback(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                // If the reply cannot be parsed, nothing is shown. onFault likewise shows nothing.
                GetCallResultResponse result = JsonUtils.fromJson(response, GetCallResultResponse.class);
                if (result == null) {
                    return;
                }
                Intent end = new Intent(getApplicationContext(), EndCallingActivity.class);
                end.putExtra("log_id", logId);
                end.putExtra("result", result.isResult());
                end.putExtra("credit", result.getCredit());
                end.putExtra("TotalCost", result.getTotalCost());
                end.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(end);
            }

            @Override
            public void onFault(String faultCode, Throwable throwable) {
            }
        }));
    }

    /**
     * The after-call screen for an incoming call nobody answered (type 1 shows it as missed).
     */
    private void showCallResult(String number, int callType) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context, which has no task of its own.
        Intent result = new Intent(getApplicationContext(), CallResultActivity.class);
        result.putExtra("type", callType);
        result.putExtra("number", number);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(result);
    }

    /**
     * Clears the manager's access token and marks the service unregistered. Later binder calls
     * then return false until a new register state of 200 arrives.
     */
    private void releaseTwilio() {
        if (null != twilioManager) {
            twilioManager.clearAccessToken();
            registered = false;
        }
    }

    /**
     * The ringtone comes from the "pref_key_call_ringtone" setting, falling back to the system
     * default ringtone URI as a string. It plays only when the player exists, the string is
     * non-empty and CallUtils reports that calls are not muted. The player is stopped first so a
     * second ring does not overlap the first. Otherwise any playing ringtone is stopped.
     */
    private void playRingtone() {
        String ringtone = SettingsStore.getInstance().getString("pref_key_call_ringtone", String.valueOf(RingtoneManager
                .getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)));
        if (null != ringtonePlayer && !TextUtils.isEmpty(ringtone) && !CallUtils.isCallMuted(getApplicationContext())) {
            ringtonePlayer.stop();
            ringtonePlayer.play(this, Uri.parse(ringtone), true, 2, 0.25f);
        } else {
            stopRingtone();
        }
    }

    private void setSpeakerOn(boolean on) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setSpeakerphoneOn(on);
    }

    /**
     * Goes foreground only on Android 8.0 (O) and later. Any exception from startForeground is
     * caught, so this call never throws out of onCreate or onStartCommand.
     */
    private void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100001, CallUtils.buildForegroundNotification(this, "call_manager_service"));
            }
        } catch (Exception e) {
        }
    }

    private void stopRingtone() {
        if (null != ringtonePlayer) {
            ringtonePlayer.stop();
        }
    }

    /**
     * Runs on the handler thread and reads the times straight from callInfo, not from the message
     * bundle.
     */
    private void reportCallDuration() {

        long connTime = callInfo.connectTime;
        long endTime = callInfo.endTime;
        // Duration is in whole seconds, truncated. For example, a connect at 5,000 and an end at
        // 12,999 give 7. A call that never connected (connTime 0) gives 0. The value is written as
        // a string onto the newest local log row.
        long duration = (connTime > 0) ? (endTime - connTime) / 1000L : 0;

        long _id = ContactsDbHelper.getLastCallId(getBaseContext());
        ContactsDbHelper.updateCallDuration(getApplicationContext(), String.valueOf(duration), _id);

    }

    /**
     * Takes the service out of the foreground and removes its notification. It then marks
     * registration not ready, clears the current number and commits synchronously before posting
     * OnPreferencesChangedEvent. When onCreate calls it right after startForegroundNotification,
     * it also drops the foreground state just started.
     */
    private void clearCallState() {
        stopForeground(true);
        SharedPreferences.Editor edit = SettingsStore.getInstance().getSettingPrefs().edit();
        edit.putBoolean("pref_call_reg_ready", false);
        edit.putString("pref_current_calling_number", "");
        edit.commit();
        EventBus.getDefault().post(new OnPreferencesChangedEvent("pref_call_reg_ready"));
    }

    /**
     * Answers only while registered. On success it queues message 1002, which stops the ringtone
     * on the handler thread.
     */
    private boolean answerIncomingCall() {
        if (registered) {
            boolean result = twilioManager.answerCall();
            if (result) {
                callEventHandler.sendEmptyMessage(1002);
            }
            return result;
        }

        return false;
    }

    /**
     * Strips separators from the number, then makes it dialable. The intent carries the action
     * string exactly as CallingActivity expects it. The new-task flag lets it start from the
     * service or from the handler thread.
     */
    private Intent buildAnswerIntent(String number) {
        Intent answer = new Intent();
        answer.setClass(CallFreeApplication.getInstance().getBaseContext(), CallingActivity.class);
        answer.setAction("com.prinono.callfree.ANWSER_CALL");
        answer.putExtra("number", PhoneNumberUtils2.toDialable(PhoneNumberUtils2.stripSeparators(number)));
        answer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return answer;
    }

    /**
     * Logs whether the call was incoming or outgoing, then runs markEnded whether or not
     * hangupCall succeeded. It reads callInfo.callType, so a call must already have been set up.
     */
    private boolean hangUpCall() {
        if (registered) {
            boolean result = twilioManager.hangupCall();
            if (callInfo.callType == CallLogInfo.CALL_TYPE_RECEIVED) {
                AnalyticsTracker.logEvent(getApplicationContext(), "click_hangup_btn_in");
            } else {
                AnalyticsTracker.logEvent(getApplicationContext(), "click_hangup_btn_out");
            }
            markEnded();
            return result;
        }

        return false;
    }

    private UUID newCallId() {
        return UUID.randomUUID();
    }

    /**
     * Like hangUpCall, it always runs markEnded after calling the manager, whatever the manager
     * returned.
     */
    private boolean rejectIncomingCall() {
        if (registered) {
            boolean result = twilioManager.rejectCall();
            markEnded();
            return result;
        }

        return false;
    }

    /**
     * Stamps the connect time, sets callStatus to 1002 and sends STATE_CONNECTED with the other
     * party's number: fromNumber for incoming calls, toNumber for dialed ones. It does nothing
     * when no call has been set up.
     */
    private void markConnected() {
        if (null != callInfo) {
            long connTime = System.currentTimeMillis();
            callInfo.connectTime = connTime;
            String number = (callInfo.callType == CallLogInfo.CALL_TYPE_RECEIVED) ? callInfo.fromNumber : callInfo
                    .toNumber;
            Message msg = new Message();
            msg.what = STATE_CONNECTED;
            Bundle data = new Bundle();
            data.putString("from", number);
            data.putLong("connect", connTime);
            msg.setData(data);
            callStatus = 1002;
            callEventHandler.sendMessage(msg);
        }
    }

    /**
     * Sets "hangUpState" and sends STATE_END_CALL with the number, call id, times and type copied
     * into the bundle.
     */
    private void markEnded() {
        // This check makes the end flow run once per call. Hanging up calls markEnded, and the
        // later 1003 or 1005 event calls it again, but by then callStatus is 1003, so the second
        // call sends nothing.
        if (null != callInfo && callStatus != 1003) {
            long endTime = System.currentTimeMillis();
            callInfo.endTime = endTime;
            String number = (callInfo.callType == CallLogInfo.CALL_TYPE_RECEIVED) ? callInfo.fromNumber : callInfo
                    .toNumber;
            Message msg = new Message();
            msg.what = STATE_END_CALL;
            Bundle data = new Bundle();
            data.putString("from", number);
            data.putString("call_id", callInfo.callId);
            data.putLong("connect", callInfo.connectTime);
            data.putLong("end", endTime);
            data.putInt("type", callInfo.callType);
            msg.setData(data);
            SettingsStore.getInstance().putBoolean("hangUpState", true);
            callStatus = 1003;
            callEventHandler.sendMessage(msg);
        }
    }

    /**
     * Every bind gets the same binder stub.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On a fresh instance firstStart is always true here, so the first start goes foreground
        // from onCreate.
        if (firstStart) {
            startForegroundNotification();
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // On Android 12 (S) and later, a TelephonyCallback is registered on the main executor only
        // when phone-state permission is granted. Older versions register the PhoneStateListener
        // without that check. So at most one of the two listeners is active.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionUtils.hasPermissions(getApplicationContext(), ContactPermissions.PHONE_STATE_PERMISSIONS)) {
                callbackListener = new TelephonyCallbackListener();
                if (telephonyManager != null) {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callbackListener);
                }
            }
        } else {
            phoneStateListener = new LegacyPhoneStateListener();
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // Both handlers share one background thread and looper, so call events and login refreshes
        // run one at a time in queue order. onDestroy quits this looper.
        HandlerThread thread = new HandlerThread("IntentService[" + CallManagerService.class
                .getSimpleName() + "]");
        thread.start();
        looper = thread.getLooper();
        callEventHandler = new CallEventHandler(looper);
        loginRefreshHandler = new LoginRefreshHandler(looper);
        EventBus.getDefault().register(this);
        ringtonePlayer = new com.prinono.callfree.modules.msg.transaction.RingtonePlayer("CallManagerService");
        twilioManager = TwilioManager.getInstance();
        // A signed-in user (non-empty uid) gets a token refresh, a reset of the registration state
        // and the first 12-hour refresh timer. Without a signed-in user the service stops itself.
        if(!TextUtils.isEmpty(CommonUser.getCurrentUser().getUid())) {
            TextFunUtils.refreshTwilioTokens();
            clearCallState();
            loginRefreshHandler.sendEmptyMessageDelayed(LOGIN_REFRESH,LOGIN_CHECK_TIME);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start after onCreate skips this because onCreate already went foreground, and
        // every later start goes foreground again. The method returns START_STICKY so the system
        // recreates the service after killing it. The one exception is LOGOUT, which returns
        // START_NOT_STICKY after stopSelf.
        if (!firstStart) {
            startForegroundNotification();
        }
        firstStart = false;
        if (intent != null) {
            String action = intent.getAction();
            // LOGOUT sends action 22 to PopupService and stops the service. onDestroy then clears
            // the state and releases the token.
            if ("com.prinono.callfree.LOGOUT".equals(action)) {
                Intent service = PopupService.createActionIntent(getApplicationContext(), ACTION_CALL_LOGOUT, 11);
                if (null != service) {
                    ServiceStarter.startServiceSafely(getBaseContext(), service, "CallManagerService - 202");
                }
                stopSelf();
                return START_NOT_STICKY;
            }
            if ("com.prinono.callfree.ACTION_HANG_UP".equals(action)) {
                hangUpCall();
            } else if ("com.prinono.callfree.ACTION_ANSWER".equals(action)) {
                if (PermissionUtils.hasPermissions(this, ContactPermissions.DIAL_PERMISSIONS)) {
                    answerIncomingCall();
                } else {
                    Intent answer = buildAnswerIntent(callInfo.fromNumber);
                    answer.putExtra("request_dial_perm", true);
                    startActivity(answer);
                }
            } else if ("com.prinono.callfree.REJECT_CALL".equals(action)) {
                rejectIncomingCall();
            } else if ("com.prinono.callfree.LOGIN".equals(action)) {
                TextFunUtils.refreshTwilioTokens();
                if(!registered){
                    clearCallState();
                }
            }
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // The telephony listener and EventBus are removed first so no new events arrive during
        // teardown. The matching unregister call is chosen by the same SDK branch used at
        // registration.
        if (telephonyManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && callbackListener != null) {
                telephonyManager.unregisterTelephonyCallback(callbackListener);
            } else if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
        telephonyManager = null;
        EventBus.getDefault().unregister(this);
        // Both handlers' queues are emptied before the looper quits, so any queued call messages
        // are dropped instead of run.
        callEventHandler.removeCallbacksAndMessages(null);
        loginRefreshHandler.removeCallbacksAndMessages(null);
        clearCallState();
        releaseTwilio();
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable throwable) {
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterStateChangedEvent(RegisterStateEvent ev) {
        int state = ev.getState();
        Log.d("CallManagerService", "Register state result : " + state);
        // Only state 200 counts as registered, and any other value clears the flag. The ready flag
        // is committed before OnPreferencesChangedEvent is posted.
        if (state == 200) {
            registered = true;
            SettingsStore.getInstance().getSettingPrefs().edit().putBoolean("pref_call_reg_ready", true)
                    .commit();
        } else {
            registered = false;
            SettingsStore.getInstance().getSettingPrefs().edit().putBoolean("pref_call_reg_ready", false)
                    .commit();
        }
        EventBus.getDefault().post(new OnPreferencesChangedEvent("pref_call_reg_ready"));
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTokenRefreshEvent(TokenRefreshEvent ev) {
        Log.d("CallManagerService", "token refresh result : " + ev.getResult());
        ev.getResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallStateChangedEvent(CallStateChangedEvent ev) {
        int state = ev.getState();
        Log.d("CallManagerService", "onCallStateChangedEvent() state : " + state + " from " + ev.getFrom());

        // Runs on the main thread and maps the manager's call states: 1004 rings an incoming call,
        // 1002 marks it connected, 1001 only broadcasts STATE_CONNECTING, and both 1003 and 1005
        // end the call through markEnded. Other values are ignored.
        if (state == 1004) {
            startIncomingCall(ev.getFrom(), ev.getCallId());
        } else if (state == 1002) {
            markConnected();
        } else if (state == 1003) {
            markEnded();
        } else if (state == 1001) {
            callEventHandler.sendEmptyMessage(1);
        } else if (state == 1005) {
            markEnded();
        }
    }

    /**
     * Going by the code: getCallCount returns statusCode, setCallRate places an outgoing call,
     * isRunning hangs up, setEnabled mutes, getStatus reports the call phase, setAutoAnswer
     * switches the speaker, isBlocked sends digits, isConnected rejects, isIdle answers,
     * isSlotActive stores statusCode, and setSilentMode returns false.
     */
    private final CallManagerInterface.CallManagerStub binder = new CallManagerInterface.CallManagerStub() {

        @Override
        public int getCallCount() throws RemoteException {
            return statusCode;
        }

        @Override
        public boolean setCallRate(String from, String to) throws RemoteException {
            // Places a call only with a valid token. "anonymous" is passed through unchanged.
            // Other from numbers, and the to number, are normalized for the call, while callInfo
            // and MAKE_START_CALL keep the raw to. callInfo is replaced and callStatus set to 1001
            // only when the manager accepts the call.
            if (twilioManager.isTokenValid()) {
                if (!TextUtils.equals(from, anonymous)) {
                    from = PhoneNumberUtils2.normalizeNumber(from);
                }
                boolean result = twilioManager.makeOutgoingCall(from, PhoneNumberUtils2.normalizeNumber(to));
                if (result) {
                    long time = System.currentTimeMillis();
                    callInfo = new CallLogInfo(newCallId(), CallLogInfo.CALL_TYPE_DIALED);
                    callInfo.fromNumber = from;
                    callInfo.toNumber = to;
                    callInfo.preTime = time;
                    callStatus = 1001;
                    Message msg = new Message();
                    msg.what = MAKE_START_CALL;
                    Bundle data = new Bundle();
                    data.putString("from", from);
                    data.putString("to", to);
                    msg.setData(data);
                    callEventHandler.sendMessage(msg);
                }
                AnalyticsTracker.logEvent(getApplicationContext(), "tf_make_call_register_success");
                return result;
            } else {
                AnalyticsTracker.logEvent(getApplicationContext(), "tf_make_call_register_failed");
                return false;
            }
        }

        @Override
        public boolean isRunning() throws RemoteException {
            return hangUpCall();
        }

        @Override
        public boolean setEnabled(boolean enabled) throws RemoteException {
            if (registered) {
                // Passes the flag straight to setMute, so true mutes the call. It returns true
                // whenever the service is registered.
                twilioManager.setMute(enabled);
                return true;
            }
            return false;
        }

        // Combines call type and status into one code. An incoming call that is ringing (1001)
        // gives 1001, and an outgoing call that is dialing (1001) gives 1002. A connected call of
        // either kind (1002) gives 1003. No call, or an ended call (1003), gives 1004.
        @Override
        public int getStatus() throws RemoteException {

            if (null != callInfo) {
                if (callInfo.callType == CallLogInfo.CALL_TYPE_RECEIVED) {
                    if (callStatus == 1001) {
                        return 1001;
                    } else if (callStatus == 1002) {
                        return 1003;
                    }
                } else {
                    if (callStatus == 1001) {
                        return 1002;
                    } else if (callStatus == 1002) {
                        return 1003;
                    }
                }
            }
            return 1004;
        }

        @Override
        public boolean setAutoAnswer(boolean on) throws RemoteException {
            setSpeakerOn(on);
            return true;
        }

        @Override
        public boolean isBlocked(String key) throws RemoteException {
            // Unlike the other binder methods, this one accepts either a valid token or
            // registration before passing key to sendDigits.
            if (twilioManager.isTokenValid() || registered) {
                twilioManager.sendDigits(key);
                return true;
            }
            return false;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return rejectIncomingCall();
        }

        @Override
        public boolean isIdle() throws RemoteException {
            return answerIncomingCall();
        }

        @Override
        public boolean isSlotActive(int slot) throws RemoteException {
             // The static value is later returned by getCallCount and reset to 1009 at the end of
             // each call.
             statusCode= slot;
            return true;
        }

        @Override
        public boolean setSilentMode(boolean on) throws RemoteException {
                // Always returns false and changes nothing.
                return false;
        }
    };

    /**
     * Holds one call's facts. logId is a fresh random UUID. callId arrives only with incoming
     * calls. callType is 1 for received and 0 for dialed. Times are epoch milliseconds, and a
     * connectTime of 0 means the call never connected, which the end-call case uses to pick missed
     * versus completed.
     */
    protected class CallLogInfo {
        protected static final int CALL_TYPE_RECEIVED = 1;
        protected static final int CALL_TYPE_DIALED = 0;

        String logId;
        String fromNumber;
        String toNumber;
        int callType;
        long preTime;
        long connectTime;
        long endTime;
        String callId;

        CallLogInfo(UUID logId, int callType) {
            this.logId = logId.toString();
            this.callType = callType;
        }

        CallLogInfo(UUID logId, int callType, String callId) {
            this.logId = logId.toString();
            this.callType = callType;
            this.callId = callId;
        }

        @Override
        public String toString() {
            return "CallLogInfo{" +
                    "id='" + logId + '\'' +
                    ", from='" + fromNumber + '\'' +
                    ", to='" + toNumber + '\'' +
                    ", callType=" + callType +
                    ", preTime=" + preTime +
                    ", connTime=" + connectTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }


    class TelephonyCallbackListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        /**
         * Holds the previous state, so that IDLE can tell a ring that stopped from a call that had
         * been off hook. It starts at IDLE, so an IDLE before any ring triggers nothing.
         */
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        private long ringStartTime;

        @Override
        public void onCallStateChanged(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // A ring that then went idle counts as short if it lasted under 4,000 ms. Each
                    // counter allows two showings: at counts 0 and 1 it shows and increments, and
                    // from 2 on nothing is shown.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        if (System.currentTimeMillis() - ringStartTime < 4000) {
                            int count = SettingsStore.getInstance().getInt(
                                    "pref_short_ring_recommend_callid_count", 0);
                            if (count <= 1) {
                                SettingsStore.getInstance().putInt(
                                        "pref_short_ring_recommend_callid_count", count + 1);
                                RecommendActivity.start(CallManagerService.this, "callerid2");
                            }
                        } else {
                            int count = SettingsStore.getInstance().getInt(
                                    "pref_long_ring_recommend_callid_count", 0);
                            if (count <= 1) {
                                SettingsStore.getInstance().putInt(
                                        "pref_long_ring_recommend_callid_count", count + 1);
                                RecommendActivity.start(CallManagerService.this, "callerid3");
                            }
                        }
                    } else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // A call that went off hook and then idle. It shows the first time, then
                        // again only once 172,800,000 ms (48 h) and later 345,600,000 ms (96 h)
                        // have passed since CallUtils' first-recommend time. For example, count 1
                        // at 30 h is skipped, while count 1 at 50 h is shown and becomes 2. Count
                        // 3 or higher never shows.
                        int count = SettingsStore.getInstance().getInt("pref_no_answer_recommend_count", 0);
                        long time = System.currentTimeMillis() - CallUtils.getNoAnswerFirstRecommendTime
                                (getApplicationContext());
                        // The count rises whenever this condition holds, even when the branches
                        // below end up showing nothing.
                        if (count == 0 || (time >= 172800000 && count == 1) || (time >= 345600000 && count == 2)) {
                            SettingsStore.getInstance().putInt("pref_no_answer_recommend_count", count +
                                    1);
                            //自动录音ACR
                            if (!SystemUtil.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                // If the first package is missing and was never flagged as
                                // installed, its recommendation is shown. If it was flagged
                                // earlier, "callerid1" is offered instead, unless the second
                                // package is present or flagged.
                                if (!SettingsStore.getInstance().getBoolean("pref_installed_acr",
                                        false)) {
                                    RecommendActivity.start(CallManagerService.this, "acr");
                                } else {
                                    if (!SystemUtil.isAppInstalled(getApplicationContext(),
                                            "caller.id.phone.number.block") && !SettingsStore.getInstance().getBoolean
                                            ("pref_installed_callid", false)) {
                                        RecommendActivity.start(CallManagerService.this, "callerid1");
                                    }
                                }
                            } else {
                                if (!SystemUtil.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")
                                        && !SettingsStore.getInstance().getBoolean("pref_installed_acr", false)) {
                                    RecommendActivity.start(CallManagerService.this, "callerid1");
                                }
                            }
                            // The installed flags are recorded after the choice is made, so they
                            // affect the next showing, not this one.
                            if (SystemUtil.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                SettingsStore.getInstance().putBoolean("pref_installed_acr", true);
                            }
                            if (SystemUtil.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                SettingsStore.getInstance().putBoolean("pref_installed_callid", true);
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Only RINGING stamps a time. OFFHOOK just updates lastCallState, so an
                    // answered ring ends up in the off-hook branch at IDLE.
                    ringStartTime = System.currentTimeMillis();
                    break;
            }
            lastCallState = state;
        }
    }

    /**
     * Applies the same rules as TelephonyCallbackListener on versions below Android 12, using the
     * same preference counters and the same 4,000 ms and 48/96 h thresholds.
     */
    class LegacyPhoneStateListener extends PhoneStateListener {
        private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
        private long ringStartTime;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        if (System.currentTimeMillis() - ringStartTime < 4000) {
                            int count = SettingsStore.getInstance().getInt(
                                    "pref_short_ring_recommend_callid_count", 0);
                            if (count <= 1) {
                                SettingsStore.getInstance().putInt(
                                        "pref_short_ring_recommend_callid_count", count + 1);
                                RecommendActivity.start(CallManagerService.this, "callerid2");
                            }
                        } else {
                            int count = SettingsStore.getInstance().getInt(
                                    "pref_long_ring_recommend_callid_count", 0);
                            if (count <= 1) {
                                SettingsStore.getInstance().putInt("pref_long_ring_recommend_callid_count", count + 1);
                                RecommendActivity.start(CallManagerService.this, "callerid3");
                            }
                        }
                    } else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        int count = SettingsStore.getInstance().getInt("pref_no_answer_recommend_count", 0);
                        long time = System.currentTimeMillis() - CallUtils.getNoAnswerFirstRecommendTime
                                (getApplicationContext());
                        if (count == 0 || (time >= 172800000 && count == 1) || (time >= 345600000 && count == 2)) {
                            SettingsStore.getInstance().putInt("pref_no_answer_recommend_count", count + 1);
                            //自动录音ACR
                            if (!SystemUtil.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                if (!SettingsStore.getInstance().getBoolean("pref_installed_acr",
                                        false)) {
                                    RecommendActivity.start(CallManagerService.this, "acr");
                                } else {
                                    if (!SystemUtil.isAppInstalled(getApplicationContext(),
                                            "caller.id.phone.number.block") && !SettingsStore.getInstance().getBoolean
                                            ("pref_installed_callid", false)) {
                                        RecommendActivity.start(CallManagerService.this, "callerid1");
                                    }
                                }
                            } else {
                                if (!SystemUtil.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")
                                        && !SettingsStore.getInstance().getBoolean("pref_installed_acr", false)) {
                                    RecommendActivity.start(CallManagerService.this, "callerid1");
                                }
                            }
                            if (SystemUtil.isAppInstalled(getApplicationContext(), "call.recorder.automatic.acr")) {
                                SettingsStore.getInstance().putBoolean("pref_installed_acr", true);
                            }
                            if (SystemUtil.isAppInstalled(getApplicationContext(), "caller.id.phone.number.block")) {
                                SettingsStore.getInstance().putBoolean("pref_installed_callid", true);
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    ringStartTime = System.currentTimeMillis();
                    break;
            }
            lastCallState = state;
        }
    }


    /**
     * All call UI and log side effects run here on the background looper. Any case that sets
     * answer also has that intent broadcast after the switch.
     */
    private final class CallEventHandler extends Handler {
        public CallEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent answer = null;
            switch (msg.what) {
                case STATE_CONNECTING:
                    answer = new Intent();
                    answer.setAction("com.prinono.callfree.STATE_CONNECTING");
                    break;
                // While a call with a number exists, this case refreshes the ongoing-call
                // notification and reposts itself one second later. It stops when the number is
                // empty, when callInfo is null, or when the end-call case clears the queue.
                case NUMBER_UPDATE:
                    if (null != callInfo) {
                        String number;
                        if (callInfo.callType == CallLogInfo.CALL_TYPE_RECEIVED) {
                            number = callInfo.fromNumber;
                        } else {
                            number = callInfo.toNumber;
                        }
                        if (!TextUtils.isEmpty(number)) {
                            long connTime = callInfo.connectTime;
                            MessagingNotification.showOngoingCall(getBaseContext(), number, connTime, CallManagerService
                                    .this);
                            callEventHandler.sendEmptyMessageDelayed(NUMBER_UPDATE, 1000);
                            // The float window shows elapsed milliseconds since connect, formatted
                            // by TextUtil. For example, 65,000 ms after connect it shows a
                            // 65-second duration.
                            if (CallFloatWindow.isShowing()) {
                                long duration = System.currentTimeMillis() - connTime;
                                CallFloatWindow.setText(TextUtil.formatDuration(duration));
                            }
                        }
                    }
                    break;
                // With a real connect time and number, it stores the start time on the newest
                // local log row, shows the ongoing notification and starts the one-second updates.
                // PopupService action 20 is sent in either case.
                case STATE_CONNECTED:
                    answer = new Intent();
                    answer.setAction("com.prinono.callfree.STATE_CONNECTED");
                    Bundle data = msg.getData();
                    if (data != null) {
                        long connTime = data.getLong("connect", 0);
                        String from = data.getString("from");
                        if (connTime != 0 && null != from) {
                            SettingsStore settingsStore = SettingsStore.getInstance();
                            boolean sucess = settingsStore.getBoolean("pref_put_tracker_call_sms", false);
                            boolean callOrSmsSuccess = settingsStore.getBoolean("pref_call_or_sms_sucess", false);
                            // pref_call_or_sms_sucess is set only while both flags are false. Once
                            // either flag is true, nothing changes.
                            if (!sucess && !callOrSmsSuccess) {
                                settingsStore.putBoolean("pref_call_or_sms_sucess", true);
                            }
                            ContactsDbHelper.updateCallDataStart(getApplicationContext(), String.valueOf
                                    (connTime), ContactsDbHelper.getLastCallId(getBaseContext()));
                            MessagingNotification.showOngoingCall(getBaseContext(), from, connTime, CallManagerService.this);
                            callEventHandler.sendEmptyMessage(NUMBER_UPDATE);
                        }
                    }
                    Intent intent = PopupService.createActionIntent(getApplicationContext(), ACTION_SMS, 11);
                    if (null != intent) {
                        ServiceStarter.startServiceSafely(getBaseContext(), intent, "CallManagerService - 526");
                    }
                    break;
                // Resets statusCode, dismisses the float window, stops the ringtone and turns the
                // speaker off. The STATE_END_CALL broadcast goes out after the switch.
                case STATE_END_CALL:
                    statusCode = 1009;
                    EventBus.getDefault().post(new ChangeEndCallingEvent());
                    CallFloatWindow.dismiss(getApplicationContext());
                    answer = new Intent();
                    answer.setAction("com.prinono.callfree.STATE_END_CALL");
                    stopRingtone();
                    setSpeakerOn(false);
                    Bundle data2 = msg.getData();
                    if (data2 != null) {
                        long endTime = data2.getLong("end", 0);
                        long connTime = data2.getLong("connect", 0);
                        int callType = data2.getInt("type", 0);
                        String from = data2.getString("from");
                        String callId = data2.getString("call_id");
                        // Connected calls, and dialed calls that never connected, get the end
                        // popup. An incoming call that never connected becomes a missed call: the
                        // newest local log row gets CallLog MISSED_TYPE, and a missed-call
                        // notification and CallResultActivity are shown.
                        if (connTime > 0) {
                            showEndCallPopup();
                        } else {
                            if (callType == CallLogInfo.CALL_TYPE_RECEIVED) {
                                ContactsDbHelper.updateCallType(getApplicationContext(), String.valueOf(CallLog.Calls
                                                .MISSED_TYPE),
                                        ContactsDbHelper.getLastCallId(getBaseContext()));
                                MessagingNotification.showMissedCall(getApplicationContext(), from, endTime);
                                showCallResult(from, callType);
                            } else {
                                if (connTime == 0 && callType == CallLogInfo.CALL_TYPE_DIALED) {
                                    showEndCallPopup();
                                }
                            }
                        }
                        writeCallLog("", connTime, endTime, callType, callId);
                        callEventHandler.removeMessages(NUMBER_UPDATE);
                        // Clears every pending message on this handler, including NUMBER_UPDATE
                        // and any queued events. loginRefreshHandler shares the looper but keeps
                        // its own messages.
                        callEventHandler.removeCallbacksAndMessages(null);
                    }
                    SettingsStore.getInstance().getSettingPrefs().edit().putString
                            ("pref_current_calling_number", "").commit();
                    // Leaves the foreground after the call. The next onStartCommand brings it
                    // back.
                    stopForeground(true);
                    break;
                // Inserts the incoming local log row with type "1", the value of
                // CallLog.Calls.INCOMING_TYPE, and stores the current number.
                case ADD_CALL_LOG:
                    Bundle data3 = msg.getData();
                    if (data3 != null) {
                        String from = data3.getString("from");
                        String callId = data3.getString("call_id");
                        if (!TextUtils.isEmpty(from)) {
                            ContactsDbHelper.insertCallLog(getApplicationContext(), from, "", "1", callId);
                            SettingsStore.getInstance().getSettingPrefs().edit().putString
                                    ("pref_current_calling_number", from).commit();
                            // On Android 10 (Q) and later, with the app in the background and no
                            // overlay permission, only the incoming-call notification is shown and
                            // no activity is started. Otherwise the action notification is shown
                            // and CallingActivity is started, and any exception from that start is
                            // only logged as an analytics event.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !CallFreeApplication.getInstance()
                                    .inForeground && !PermissionUtils.isOverlayAllowed(getApplicationContext())) {
                                MessagingNotification.showIncomingCall(getBaseContext(), from, CallManagerService.this);
                            } else {
                                MessagingNotification.showIncomingCallActions(getBaseContext(), from, CallManagerService.this);
                                AnalyticsTracker.logEvent(getApplicationContext(), "show_inbound_call");
                                Intent answerIntent = null;
                                try {
                                    answerIntent = buildAnswerIntent(from);
                                    startActivity(answerIntent);
                                } catch (Exception e) {
                                    AnalyticsTracker.logEvent(getApplicationContext(), "start_commingcall_error");
                                }
                            }
                        }
                    }
                    break;
                // answerIncomingCall sends this after a successful answer so the ringtone stops.
                case 1002:

                    stopRingtone();
                    break;
                // An empty to does nothing. Otherwise it stores the dialed number, inserts a local
                // log row of type "2" (CallLog.Calls.OUTGOING_TYPE) holding to and from, and shows
                // the dialing notification.
                case MAKE_START_CALL:

                    data3 = msg.getData();
                    String from = data3.getString("from", "");
                    String to = data3.getString("to", "");
                    if (!TextUtils.isEmpty(to)) {
                        SettingsStore.getInstance().getSettingPrefs().edit().putString
                                ("pref_current_calling_number", to).commit();
                        ContactsDbHelper.insertCallLog(getApplicationContext(), to, from, "2", "");
                        MessagingNotification.showDialingNotification(getBaseContext(), to, CallManagerService.this);
                    }
                    break;
            }
            if (answer != null) {
                sendBroadcast(answer);
            }
        }
    }

    /**
     * Keeps at most one pending LOGIN_REFRESH. Each run clears the queue, schedules the next run
     * 12 hours ahead, and starts the service with LOGIN.
     */
    private final class LoginRefreshHandler extends Handler {
        public LoginRefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOGIN_REFRESH) {
                try {
                    // Removing first means that a refresh sent twice still leaves a single timer.
                    loginRefreshHandler.removeCallbacksAndMessages(null);
                    loginRefreshHandler.sendEmptyMessageDelayed(LOGIN_REFRESH, LOGIN_CHECK_TIME);
                    Intent intent = new Intent(CallManagerService.this, CallManagerService.class);
                    intent.setAction("com.prinono.callfree.LOGIN");
                    ServiceStarter.startServiceSafely(getBaseContext(), intent, "CallManagerService - 428");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
