/*
 * Places and receives voice calls over one of two backends: the Twilio Voice SDK when
 * CommonUser.checkCallServices() returns true, otherwise Plivo endpoint call objects driven
 * through the application's native manager. refreshAccessToken fetches a token and credential from
 * the backend, then fetches an FCM token and passes it to registerForCallInvites, which registers
 * with Twilio or splits the token into a Plivo username and password. Incoming pushes enter
 * through processFcmMessage, and calls are then driven by makeOutgoingCall, answerCall, rejectCall
 * and hangupCall. SDK callbacks from both backends go to shared handlers that manage the ringtone
 * and audio focus and post EventBus events (CallStateChangedEvent codes, RegisterStateEvent,
 * TokenRefreshEvent). setApplicationContext must run before getInstance, which returns null until
 * then.
 */
package com.common.twilio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.msg.transaction.RingtonePlayer;
import com.prinono.callfree.modules.event.DialSuccessEvent;
import com.prinono.callfree.modules.event.GetCredentialSuccessEvent;
import com.prinono.callfree.modules.event.RefreshUserInfoEvent;
import com.prinono.callfree.modules.plivo.PlivoSession;
import com.prinono.callfree.modules.plivo.callback.PlivoCallState;
import com.prinono.callfree.modules.plivo.callback.PlivoListener;
import com.prinono.callfree.network.bean.TokenResponse;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.Logger2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.prinono.callfree.util.TokenFetcher;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import app.util.AnalyticsTracker;
import app.net.sign.RequestSigner;

import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.http.core.json.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements RegistrationListener so that Voice.register in registerForCallInvites reports its
 * outcome to onRegistered or onError on this singleton.
 */
public class TwilioManager implements RegistrationListener {
    private static final String TAG = "TwilioManager";
    private static final boolean DBG = false;
    public static final long TOKEN_VALID_DURATION_MILLIS = 43200000L; // 12 hours in milliseconds
    private static TwilioManager sInstance = null;
    /**
     * Set only through setApplicationContext; the constructor reads it to get the AudioManager,
     * and getInstance refuses to build the singleton while it is null.
     */
    private static Context sContext;
    /**
     * Holds the latest Twilio invite from onCallInvite; answerCall and rejectCall act on it.
     */
    private CallInvite mActiveCallInvite;

    /**
     * Set by accept or Voice.connect and again in onConnectedHandle, and nulled in
     * onDisconnectedHandle; makeOutgoingCall refuses to dial while it is non-null and not
     * DISCONNECTED.
     */
    private Call mActiveCall;
    /**
     * For Twilio this is the access token itself; for Plivo it is a "username@password" string
     * that registerForCallInvites splits into mUsername and mPassWord.
     */
    private String mAccessToken = null;
    private String mCredential = null;
    /**
     * Filled only by the Plivo branch of registerForCallInvites and read by processFcmMessage to
     * log in before an incoming push is handed over.
     */
    private String mUsername = null;
    private String mPassWord = null;
    private String mUid = null;

    /**
     * Mode captured when audio focus is taken, and written back when focus is released.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private AudioManager mAudioManager;
    private InComingCallBackListener mInComingCallBackListener = new InComingCallBackListener();
    private OutGoingCallBackListener mOutGoingCallBackListener = new OutGoingCallBackListener();

    /**
     * One counter shared by the token retries in refreshAccessToken (limit 3) and the one-shot
     * refreshes in onError and onConnectFailureHandle (limit 1), so retries spent by one path also
     * count against the other; setRequestCount lets callers set it.
     */
    private int mRequestCount;
    /**
     * True after answerCall accepts an invite and reset by each new invite, so
     * onCancelledCallInvite posts its cancel event only for an invite that was never answered.
     */
    private boolean isAnswerCall = false;
    private boolean isIncoming = false;
    private boolean isInComingFail = false;


    /**
     * True while a call is being set up (after Voice.connect or on ringing) and false once it
     * connects, fails, ends or hangupCall runs.
     */
    public static boolean isConnectedEvent = false;

    /**
     * Relies on sContext being non-null, which getInstance checks before calling this.
     */
    private TwilioManager() {
        mAudioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setRequestCount(int requestCount) {
        mRequestCount = requestCount;
    }

    public void setRequestInfoCount(int requestInfoCount) {
        mRequestInfoCount = requestInfoCount;
    }

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    /**
     * Synchronized lazy singleton; callers must handle a null return when no context has been set.
     */
    public static synchronized TwilioManager getInstance() {
        if (sContext == null) return null;
        if (sInstance == null) {
            sInstance = new TwilioManager();
        }

        return sInstance;
    }

    /*
	 * Get an access token from your Twilio access token server
	 */
    public void refreshAccessToken(final String uid, String area, String number, String type) {
        // Returns without posting any event when no context is set. The type argument is not read;
        // the literal "package" is both sent and signed.
        if (sContext == null) {
            return;
        }
        // Stored before the request so makeOutgoingCall can require it; it is cleared again on
        // every failure path below.
        this.mUid = uid;
        // The md5 input is a plain concatenation in this order, e.g. uid "u1", area "1", number
        // "555" gives "u11555package" followed by the app signature hash and the key from native
        // code.
        String md5Sign = uid + area + number + "package" + CallUtils.getAppSignatureHashFor(sContext) + CipherUtils.getCipherKeyFromJNI();
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("area", area);
        params.put("num", number);
        params.put("type", "package");
        params.put("receive", 1);
        params.put("md5", RequestSigner.md5(md5Sign.getBytes()));
        // The second argument is area and number joined, e.g. "1" and "555" give "1555".
        ApiRequests.postContact(params, area + number, new ApiCallback(new ResultCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // A malformed or null response throws inside this try and lands in the catch,
                    // which clears every credential field and reports failure.
                    TokenResponse tokenResponse = JsonUtils.fromJson(response, TokenResponse.class);
                    Logger2.logDebug(">>> TwilioManager", "onSuccess@137 --> " + tokenResponse);
                    mAccessToken = tokenResponse.getToken();
                    mCredential = tokenResponse.getCredential();
                    // The credential event is posted on its own, so listeners can get it even when
                    // the access token below turns out empty.
                    if (!TextUtils.isEmpty(mCredential)) {
                        EventBus.getDefault().post(new GetCredentialSuccessEvent());
                    }

                    // An empty token clears mUid, so makeOutgoingCall fails its precondition until
                    // a later refresh succeeds; listeners get TokenRefreshEvent -1 here and 200
                    // otherwise.
                    if (TextUtils.isEmpty(mAccessToken)) {
                        mUid = "";
                        // Notify token refresh failed
                        EventBus.getDefault().post(new TokenRefreshEvent(-1));
                    } else {
                        // Notify token refresh success
                        EventBus.getDefault().post(new TokenRefreshEvent(200));
                    }

                } catch (Exception e) {
                    mAccessToken = "";
                    mCredential = "";
                    mUsername = "";
                    mPassWord = "";
                    mUid = "";
                    // Notify token refresh failed
                    EventBus.getDefault().post(new TokenRefreshEvent(-1));

                }
                // Runs after both a parsed and an unparsable response. An empty FCM token is
                // logged and replaced with "", which registerForCallInvites still accepts because
                // it rejects only a null regToken; registration then depends on mAccessToken
                // alone.
                TokenFetcher.fetchToken(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String fcmToken) {
                        if (TextUtils.isEmpty(fcmToken)) {
                            Bundle b = new Bundle();
                            b.putString("user_phone_num", CommonUser.getCurrentUser().getUid());
                            b.putLong("user_time", System.currentTimeMillis());
                            AnalyticsTracker.logEventWithBundle(sContext, "register_fcm_token_error", b);
                            fcmToken = "";
                        }
                        registerForCallInvites(fcmToken);
                    }
                });
                // Retries while the counter is below 3 and no token was obtained: starting from 0
                // that gives up to three more requests, each after a 2000 ms sleep that blocks the
                // current thread.
                if (mRequestCount < 3 && TextUtils.isEmpty(mAccessToken)) {
                    try {
                        new Thread();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRequestCount++;
                    // Each retry signs and posts afresh with the same uid, area and number and
                    // builds a new callback.
                    refreshAccessToken(uid, area, number, "package");
                }
            }

            @Override
            public void onFault(String errorMsg, Throwable throwable) {
                // clear all access tokens
                mAccessToken = "";
                mCredential = "";
                mUsername = "";
                mPassWord = "";
                mUid = "";
                // Notify user token refresh failed
                EventBus.getDefault().post(new TokenRefreshEvent(-1));
                // After the fields are cleared above, mAccessToken is always empty here, so only
                // the counter decides whether to retry.
                if (mRequestCount < 3 && TextUtils.isEmpty(mAccessToken)) {
                    try {
                        new Thread();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRequestCount++;
                    refreshAccessToken(uid, area, number, "package");
                    // Returning skips the event below, so GetCredentialSuccessEvent is posted only
                    // once retries are exhausted, with mCredential left empty.
                    return;
                }

                EventBus.getDefault().post(new GetCredentialSuccessEvent());
            }
        }));
    }


    /**
     * Returns true once the answer is issued and false when there is nothing to answer. On Twilio,
     * mActiveCall is set right away and set again by onConnectedHandle when the incoming listener
     * reports the connection.
     */
    public boolean answerCall() {
        Logger2.logDebug("->TwilioManager", "answerCall@300 --> ");
        if (CommonUser.checkCallServices()) {
            if (mActiveCallInvite != null) {
                mActiveCall = mActiveCallInvite.accept(sContext, mInComingCallBackListener);
                isAnswerCall = true;
                isIncoming = true;
                isInComingFail = true;
                return true;
            }
        } else {
            // On Plivo, plivoAnswerCall runs here directly, because the ANSWERED case in
            // onIncomingCall does nothing.
            if (callData != null && callData instanceof Incoming) {
                ((Incoming) callData).answer();
                plivoAnswerCall();
                return true;
            }
        }
        return false;

    }

    /**
     * Sets fields to null rather than "", but isTokenValid and the checks elsewhere use
     * TextUtils.isEmpty, which treats both the same; mUid is left as it is.
     */
    public void clearAccessToken() {
        mAccessToken = null;
        mCredential = null;
        mUsername = null;
        mPassWord = null;
    }

    public String getCredential() {
        return mCredential;
    }

    /**
     * Returns false when there is no call object for the active backend.
     */
    public boolean hangupCall() {
        if (CommonUser.checkCallServices()) {
            isConnectedEvent = false;
            if (mActiveCall != null) {
                mActiveCall.disconnect(); //this will cause onDisconnected later
                return true;
            }
        } else {
            // callData holds whichever Plivo Outgoing or Incoming object arrived last; anything
            // that is not Outgoing is treated as Incoming.
            if (callData != null) {

                if (callData instanceof Outgoing)
                    ((Outgoing) callData).hangup();
                else
                    ((Incoming) callData).hangup();
                return true;
            }
        }

        return false;
    }

    public boolean isTokenValid() {
        return !TextUtils.isEmpty(mAccessToken);

    }

    /**
     * Returns true once the dial command is issued, not once the call connects; the outcome
     * arrives through the listener handlers and CallStateChangedEvent.
     */
    public boolean makeOutgoingCall(String fromNumber, String toNumber) {
        boolean ret = true;
        if (TextUtils.isEmpty(mAccessToken) || TextUtils.isEmpty(mUid)) {
            ret = false;
            Logger2.logDebug(TAG, "makeOutgoingCall() fail, token or uid is NULL !!");
            AnalyticsTracker.logEvent(sContext, "tf_make_call_fail_token_or_uid_null");
        } else if (mActiveCall != null && mActiveCall.getState() != Call.State.DISCONNECTED) {
            ret = false;
            Logger2.logDebug(TAG, "makeOutgoingCall() fail, already in a call !!");
            AnalyticsTracker.logEvent(sContext, "make_call_fail_al_in_call");
        }
        if (!ret) {
            return false;
        }
        // Recording defaults to true and is sent as the string "true" or "false"; the analytics
        // event name carries the same value, e.g. "call_record_false".
        boolean enable = SettingsStore.getInstance().getBoolean("pref_boolean_record", true);
        AnalyticsTracker.logEvent(sContext, "call_record_" + enable);
        // make outgoing call
        String uid = CommonUser.getCurrentUser().getUid();
        String device_token = CommonUser.getCurrentUser().getQuickToken();
        if (CommonUser.checkCallServices()) {
            // These params travel with Voice.connect to the server that handles the outgoing call.
            Map<String, String> params = new HashMap<>();
            params.put("Uid", uid);
            params.put("device", device_token);
            params.put("version", "2.3.5");
            params.put("From", fromNumber);
            params.put("To", toNumber);
            params.put("receive", "1");
            params.put("type", "package");
            params.put("record", "" + enable);
            // Event 1001 is posted before the SDK call, so listeners see it even if the connection
            // fails right away.
            EventBus.getDefault().post(new CallStateChangedEvent(1001));
            ConnectOptions connectOptions = new ConnectOptions.Builder(mAccessToken)
                    .params(params)
                    .build();
            mActiveCall = Voice.connect(sContext, connectOptions, mOutGoingCallBackListener);
            isConnectedEvent = true;

        } else {
            // The Plivo path posts the same 1001 event and passes uid and caller number as custom
            // X-PH- headers, the same header prefix getCallerID reads from incoming pushes.
            EventBus.getDefault().post(new CallStateChangedEvent(1001));
            Outgoing outgoingCall = CallFreeApplication.getInstance().getNativeManager().createOutgoingCall();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("X-PH-uid", uid);
            headers.put("X-PH-from", fromNumber);
            if (outgoingCall != null)
                outgoingCall.call(toNumber, headers);

        }
        AnalyticsTracker.logEvent(sContext, "tf_make_call_send_twilio_cmd");
        return true;
    }

    /**
     * Stops any ringtone, logs the registration error to analytics, and always ends by posting
     * RegisterStateEvent -1.
     */
    @Override
    public void onError(RegistrationException regError, String accessToken, String fcmToken) {
        RingtonePlayer.getInstance().stop();
        String message = String.format(
                "Registration Error: %d, %s",
                regError.getErrorCode(),
                regError.getMessage());
        Bundle b = new Bundle();
        b.putInt("errorCode", regError.getErrorCode());
        b.putString("errorMsg", regError.getMessage());
        b.putString("user_uid", CommonUser.getCurrentUser().getUid());
        AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_get_register_error", b);
        // Each of the two listed error codes triggers its refresh only while its counter is below
        // 1, so at most once until setRequestCount or setRequestInfoCount resets it.
        if (mRequestCount < 1 && regError.getErrorCode() == 20104) {
            TextFunUtils.refreshTwilioTokens();
            mRequestCount++;
        }
        if (mRequestInfoCount < 1 && regError.getErrorCode() == 20103) {
            TextFunUtils.refreshRequestInfo();
            mRequestInfoCount++;
        }
        Logger2.logDebug(TAG, message);
        // Notify register error
        EventBus.getDefault().post(new RegisterStateEvent(-1));
    }

    /**
     * Uses the same 200 code that PlivoBackListener.onLogin posts on success, so listeners see one
     * code for both backends.
     */
    @Override
    public void onRegistered(String accessToken, String fcmToken) {
        // Notify register success
        EventBus.getDefault().post(new RegisterStateEvent(200));
    }

    /**
     * Acts only on mActiveCall, which only the Twilio path sets; setMute and sendDigits do nothing
     * when it is null.
     */
    public void setMute(boolean isMuted) {
        if (mActiveCall != null) {
            mActiveCall.mute(isMuted);
        }
    }

    /**
     * Returns false when there is no stored Twilio invite or the last Plivo call object is not
     * Incoming.
     */
    public boolean rejectCall() {
        if (CommonUser.checkCallServices()) {
            if (mActiveCallInvite != null) {
                mActiveCallInvite.reject(sContext);
                return true;
            }
        } else {
            if (callData != null && callData instanceof Incoming) {
                ((Incoming) callData).reject();
                return true;
            }
        }


        return false;
    }

    public void sendDigits(String digits) {
        if (mActiveCall != null) {
            mActiveCall.sendDigits(digits);
        }
    }

    /**
     * Starts the call service and logs receipt before routing the push to the active backend.
     */
    public void processFcmMessage(Map<String, String> remoteMessage) {

        TextFunUtils.startCallManagerService(sContext);
        AnalyticsTracker.logEvent(sContext, "receive_call_push");
        if (CommonUser.checkCallServices()) {
            String sid = remoteMessage.get("twi_call_sid");

            // A sid already recorded as a missed call is dropped before reaching the SDK, so it
            // raises no second invite. The cancel of a ringing call carries the same sid (its row
            // is written when it rings), so a cancel always goes on and ends the call.
            if (!"twilio.voice.cancel".equals(remoteMessage.get("twi_message_type"))
                    && CallLogManager.isDuplicateMissedCall(sid)) {
                return;
            }


            // handleMessage parses the push and calls back onCallInvite or onCancelledCallInvite.
            Voice.handleMessage(sContext, remoteMessage, new MessageListener() {
                @Override
                public void onCallInvite(CallInvite callInvite) {

                    mActiveCallInvite = callInvite;
                    // A new invite is not answered yet, so its cancel is reported.
                    isAnswerCall = false;
                    String from = mActiveCallInvite.getFrom();
                    if (mActiveCallInvite != null) {
                        // Forces the recording preference to false; the value persists, so the
                        // next makeOutgoingCall reads false unless something sets it again.
                        SettingsStore.getInstance().putBoolean("pref_boolean_record", false);
                        // Event 1004 carries the caller and the call sid so listeners can show and
                        // track the incoming call.
                        EventBus.getDefault().post(new CallStateChangedEvent(1004, from, callInvite.getCallSid()));
                    }
                }

                @Override
                public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException error) {
                    Logger2.logDebug("->TwilioManager", "onCancelledCallInvite@352 --> ");
                    AnalyticsTracker.logEvent(sContext, "call_incoming_canceled");
                    // Posts event 1005 only for an invite that was never answered, then resets the
                    // flag for the next invite.
                    if (!isAnswerCall) {
                        EventBus.getDefault().post(new CallStateChangedEvent(1005, cancelledCallInvite.getFrom(), cancelledCallInvite.getCallSid()));
                    }
                    isAnswerCall = false;
                }
            });
        } else {
            // The caller id from the push headers is saved under pref_key_calling_sid, the same
            // key onConnectedHandle uses for the Twilio sid; the push is handed to the SDK only
            // when login with the stored username, password and session token returns true.
            String token = PlivoSession.getToken();
            String callid = getCallerID(remoteMessage.get("extraHeaders"));
            SettingsStore.getInstance().putString("pref_key_calling_sid", callid);
            if (CallFreeApplication.getInstance().getNativeManager().login(mUsername, mPassWord, token))
                CallFreeApplication.getInstance().getNativeManager().handleIncomingPush(new HashMap<String, String>(remoteMessage));
            SettingsStore.getInstance().putBoolean("pref_boolean_record", false);
        }

    }


    /**
     * Takes the text after "X-PH-callSid: " up to the next "&", e.g. "X-PH-callSid:
     * abc123&X-PH-other: x" gives "abc123"; without a match it returns "".
     */
    private String getCallerID(String extraHeader) {
        String sPattern = "X-PH-callSid: (\\S+)&";
        Pattern pattern = Pattern.compile(sPattern);
        String callerID = "";
        Matcher matcher = pattern.matcher(extraHeader);
        if (matcher.find()) {
            callerID = matcher.group(1);
        }
        return callerID;

    }

    //Register your access token with the Voice SDK Fore receiving incoming calls
    public void registerForCallInvites(String regToken) {
        // On Twilio, the outcome of registration comes back asynchronously through onRegistered or
        // onError on this object.
        if (CommonUser.checkCallServices()) {
            if (regToken != null && !TextUtils.isEmpty(mAccessToken)) {
                try {
                    Log.i(TAG, "Registering with FCM");
                    Voice.register(mAccessToken, Voice.RegistrationChannel.FCM, regToken, this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle b = new Bundle();
                    b.putString("errorMsg", "voice_register_exception");
                    AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_register_error", b);
                    EventBus.getDefault().post(new RegisterStateEvent(-1));
                }
            } else {
                Bundle b = new Bundle();
                b.putString("errorMsg", "fcm_or_access_tocken_is_null");
                AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_register_error", b);
                EventBus.getDefault().post(new RegisterStateEvent(-1));
            }
        } else {
            if (regToken != null && !TextUtils.isEmpty(mAccessToken)) {
                try {
                    // Registration needs exactly two parts: "alice@secret" gives username "alice"
                    // and password "secret".
                    String[] splits = mAccessToken.split("@");
                    if (splits.length == 2) {
                        Log.i(TAG, "Registering with FCM");
                        mUsername = splits[0];
                        mPassWord = splits[1];
                        // A new listener is installed before register so that onLogin reports this
                        // registration; it replaces any listener from an earlier call.
                        mPlivoBackListener = new PlivoBackListener();
                        CallFreeApplication.getInstance().getNativeManager().setListener(mPlivoBackListener);
                        CallFreeApplication.getInstance().getNativeManager().register(splits[0], splits[1], regToken, mCredential);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle b = new Bundle();
                    b.putString("errorMsg", "voice_register_exception");
                    AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_register_error", b);
                    EventBus.getDefault().post(new RegisterStateEvent(-1));
                }
            } else {
                Bundle b = new Bundle();
                b.putString("errorMsg", "fcm_or_access_tocken_is_null");
                AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_register_error", b);
                EventBus.getDefault().post(new RegisterStateEvent(-1));
            }
        }
    }

    /**
     * Stops the ringtone, restores the saved audio mode and clears mActiveCall so makeOutgoingCall
     * accepts a new dial. Any error is only logged, and every disconnect ends with
     * RefreshUserInfoEvent followed by event 1003.
     */
    private void onDisconnectedHandle(Call call, CallException error) {
        RingtonePlayer.getInstance().stop();
        setAudioFocus(false);
        mActiveCall = null;
        isConnectedEvent = false;
        Logger2.logDebug("->TwilioManager", "onDisconnected@394 --> ");
        if (null != error) {
            String errorMsg = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
            Bundle b = new Bundle();
            b.putInt("errorCode", error.getErrorCode());
            b.putString("errorMsg", error.getMessage());
            b.putString("user_uid", CommonUser.getCurrentUser().getUid());
            AnalyticsTracker.logEventWithBundle(sContext, "make_call_get_disconnect", b);
            Logger2.logDebug(TAG, errorMsg);
        }
        EventBus.getDefault().post(new RefreshUserInfoEvent());
        EventBus.getDefault().post(new CallStateChangedEvent(1003));
    }

    /**
     * Shared by both Twilio listeners, so outgoing and incoming ringing each start the ringtone
     * and mark the call as setting up.
     */
    private void onRingingHandle(Call call) {
        RingtonePlayer.getInstance().play(sContext);
        Logger2.logDebug("->TwilioManager", "onRinging@368 --> ");
        isConnectedEvent = true;
        Bundle b = new Bundle();
        b.putString("Sid", call.getSid());
        b.putString("State", call.getState().toString());
        b.putString("From", call.getFrom());
        b.putString("To", call.getTo());
        b.putString("user_uid", CommonUser.getCurrentUser().getUid());
        AnalyticsTracker.logEventWithBundle(sContext, "call_ready_get_twilio", b);
    }

    /**
     * Takes audio focus, which saves the current mode for onDisconnectedHandle to restore, and
     * adopts the connected call as mActiveCall. DialSuccessEvent is posted only when the call has
     * no "to" value, while event 1002 is posted in every case.
     */
    private void onConnectedHandle(Call call, boolean incoming) {
        RingtonePlayer.getInstance().stop();
        Logger2.logDebug("->TwilioManager", "onConnected@375 --> ");
        isConnectedEvent = false;
        setAudioFocus(true);
        mActiveCall = call;
        if (call != null) {
            SettingsStore.getInstance().putString("pref_key_calling_sid", mActiveCall.getSid());
        }
        if (incoming) {
            AnalyticsTracker.logEvent(sContext, "call_get_through_inbound");
        } else {
            AnalyticsTracker.logEvent(sContext, "call_get_through");
        }
        SettingsStore.getInstance().putBoolean("dialSuccessState", true);
        if (call.getTo() == null) {
            EventBus.getDefault().post(new DialSuccessEvent());
        }
        EventBus.getDefault().post(new CallStateChangedEvent(1002));
    }

    /**
     * Posts the same 1003 event as a disconnect and applies the same one-shot refresh rules as
     * onError, sharing its counters.
     */
    private void onConnectFailureHandle(Call call, CallException error, boolean incoming) {
        RingtonePlayer.getInstance().stop();

        Logger2.logDebug("->TwilioManager", "onConnectFailure@359 --> ");
        isConnectedEvent = false;
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", error.getErrorCode());
        bundle.putString("errorMsg", error.getMessage());
        bundle.putString("user_uid", CommonUser.getCurrentUser().getUid());
        if (incoming) {
            AnalyticsTracker.logEventWithBundle(sContext, "sdk_connecting_error_inbound", bundle);
        } else {
            AnalyticsTracker.logEventWithBundle(sContext, "sdk_connecting_error_outbound", bundle);
        }
        if (mRequestCount < 1 && error.getErrorCode() == 20104) {
            TextFunUtils.refreshTwilioTokens();
            mRequestCount++;
        }
        if (mRequestInfoCount < 1 && error.getErrorCode() == 20103) {
            TextFunUtils.refreshRequestInfo();
            mRequestInfoCount++;
        }
        EventBus.getDefault().post(new CallStateChangedEvent(1003));
    }

    /**
     * Focus on saves the mode before switching to MODE_IN_COMMUNICATION, which matters because
     * focus off writes back whatever was saved.
     */
    private void setAudioFocus(boolean setFocus) {
        if (mAudioManager != null) {
            if (setFocus) {
                mSavedAudioMode = mAudioManager.getMode();
                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(mSavedAudioMode);
                mAudioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Limits the refreshRequestInfo call triggered by one error code to once until
     * setRequestInfoCount resets it.
     */
    private int mRequestInfoCount;

    PlivoBackListener mPlivoBackListener;
    /**
     * Last Plivo Outgoing or Incoming object reported by PlivoBackListener; answerCall,
     * rejectCall, hangupCall and plivoAnswerCall read it.
     */
    private Object callData;

    /**
     * Forwards Twilio outgoing call events to the shared handlers with incoming=false;
     * reconnecting and reconnected events are ignored.
     */
    class OutGoingCallBackListener implements Call.Listener {
        @Override
        public void onConnectFailure(Call call, CallException error) {
            onConnectFailureHandle(call, error, false);
        }

        @Override
        public void onRinging(Call call) {
            onRingingHandle(call);
        }

        @Override
        public void onConnected(Call call) {
            onConnectedHandle(call, false);
        }

        @Override
        public void onReconnecting(Call call, CallException twilioException) {
        }

        @Override
        public void onReconnected(Call call) {

        }

        @Override
        public void onDisconnected(Call call, CallException error) {
            onDisconnectedHandle(call, error);
        }
    }

    /**
     * Same forwarding as OutGoingCallBackListener, but with incoming=true so analytics use the
     * inbound event names.
     */
    class InComingCallBackListener implements Call.Listener {

        @Override
        public void onConnectFailure(Call call, CallException error) {
            onConnectFailureHandle(call, error, true);
        }

        @Override
        public void onRinging(Call call) {
            onRingingHandle(call);
        }

        @Override
        public void onConnected(Call call) {
            onConnectedHandle(call, true);
        }

        @Override
        public void onReconnecting(Call call, CallException twilioException) {
        }

        @Override
        public void onReconnected(Call call) {
        }

        @Override
        public void onDisconnected(Call call, CallException error) {
            onDisconnectedHandle(call, error);

        }
    }

    /**
     * Plivo counterpart of onConnectedHandle, called from answerCall for incoming calls and on
     * ANSWERED for outgoing ones. The call id is stored only for an Outgoing call, and unlike the
     * Twilio path, DialSuccessEvent is posted every time.
     */
    public void plivoAnswerCall() {
        RingtonePlayer.getInstance().stop();
        isConnectedEvent = false;
        setAudioFocus(true);
        if (callData instanceof Outgoing)
            SettingsStore.getInstance().putString("pref_key_calling_sid", ((Outgoing) callData).getCallId());


        SettingsStore.getInstance().putBoolean("dialSuccessState", true);

            EventBus.getDefault().post(new DialSuccessEvent());

        EventBus.getDefault().post(new CallStateChangedEvent(1002));
    }

    /**
     * Receives login and call-state callbacks from the native manager and turns them into the same
     * events the Twilio path posts.
     */
    class PlivoBackListener implements PlivoListener {

        @Override
        public void onLogin(boolean status) {
            // login state
            if (status) {
                // Login success and failure map to RegisterStateEvent 200 and -1, the same codes
                // used for Twilio registration.
                EventBus.getDefault().post(new RegisterStateEvent(200));
            } else {
                RingtonePlayer.getInstance().stop();
                AnalyticsTracker.logEvent(sContext, "tf_make_call_get_register_error");
                EventBus.getDefault().post(new RegisterStateEvent(-1));
            }

        }


        @Override
        public void onLogout() {

            //logout callback
        }

        @Override
        public void onIncomingCall(Incoming incoming, PlivoCallState status) {
            // Incoming call callback.
            callData = incoming;
            // callData is set before the switch so that answerCall, rejectCall and hangupCall act
            // on this call.
            switch (status) {
                case RINGING:
                    String from = incoming.getFromContact();
                    // Strips a leading "sip:" for the event, e.g. "sip:alice@host" becomes
                    // "alice@host"; the analytics bundle keeps the raw contact.
                    if (from.startsWith("sip:")) {
                        from = from.substring(4);
                    }
                    EventBus.getDefault().post(new CallStateChangedEvent(1004, from, incoming.getCallId()));

                    RingtonePlayer.getInstance().play(sContext);
                    Logger2.logDebug("->TwilioManager", "onRinging@368 --> ");
                    isConnectedEvent = true;
                    Bundle b = new Bundle();
                    b.putString("Sid", incoming.getCallId());
                    b.putString("From", incoming.getFromContact());
                    b.putString("To", incoming.getToContact());
                    b.putString("user_uid", CommonUser.getCurrentUser().getUid());
                    AnalyticsTracker.logEventWithBundle(sContext, "tf_make_call_get_through", b);

                    break;
                // Nothing to do here, because answerCall already ran plivoAnswerCall when the user
                // answered.
                case ANSWERED:
                    break;
                // All three end states share one teardown: stop the ringtone, release audio focus,
                // then post RefreshUserInfoEvent, 1003, and 1005 with the raw caller contact.
                case HANGUP:
                case INVALID:
                case REJECTED:
                    RingtonePlayer.getInstance().stop();
                    setAudioFocus(false);
                    Logger2.logDebug("->TwilioManager", "onDisconnected@394 --> ");
                    AnalyticsTracker.logEvent(sContext, "make_call_get_disconnect");
                    EventBus.getDefault().post(new RefreshUserInfoEvent());
                    EventBus.getDefault().post(new CallStateChangedEvent(1003));
                    EventBus.getDefault().post(new CallStateChangedEvent(1005, incoming.getFromContact(), incoming.getCallId()));
                    break;

            }
        }


        @Override
        public void onOutgoingCall(Outgoing outgoing, PlivoCallState status) {
            // Outgoing call callback.
            callData = outgoing;
            switch (status) {
                // An answered outgoing call takes the same path as an answered incoming one.
                case ANSWERED:
                    plivoAnswerCall();

                    break;
                case HANGUP:
                case INVALID:
                case REJECTED:
                    RingtonePlayer.getInstance().stop();
                    setAudioFocus(false);
                    Logger2.logDebug("->TwilioManager", "onDisconnected@394 --> ");
                    AnalyticsTracker.logEvent(sContext, "make_call_get_disconnect");
                    EventBus.getDefault().post(new RefreshUserInfoEvent());
                    EventBus.getDefault().post(new CallStateChangedEvent(1003));
                    // The outgoing teardown reports the callee contact, where the incoming case
                    // reports the caller.
                    EventBus.getDefault().post(new CallStateChangedEvent(1005, outgoing.getToContact(), outgoing.getCallId()));

                    break;

            }


        }

        @Override
        public void onIncomingDigit(String s) {

            //dtmf digit received
        }

        @Override
        public void mediaMetrics(HashMap map) {

            //media quality metrics
        }
    }
}
