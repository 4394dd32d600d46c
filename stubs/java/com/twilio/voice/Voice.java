/*
 * Stand-in for com.twilio.voice.Voice (Twilio Programmable Voice Android SDK, not served): the entry
 * point the app uses to place calls, register for incoming-call pushes and turn a push into a call
 * invite. No network: a call goes through its states locally and every callback arrives on the main
 * thread, as the SDK delivers them. A push is read from the keys twi_message_type
 * ("twilio.voice.call" or "twilio.voice.cancel"), twi_call_sid, twi_from and twi_to.
 */
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

public abstract class Voice {

    /** Push channel a registration binds the access token to. */
    public enum RegistrationChannel {
        FCM
    }

    /** Push keys of a Twilio Voice notification. */
    static final String KEY_MESSAGE_TYPE = "twi_message_type";
    static final String KEY_CALL_SID = "twi_call_sid";
    static final String KEY_FROM = "twi_from";
    static final String KEY_TO = "twi_to";
    static final String TYPE_CALL = "twilio.voice.call";
    static final String TYPE_CANCEL = "twilio.voice.cancel";

    /** Error codes this stand-in reports. */
    static final int ERROR_INVALID_ACCESS_TOKEN = 20101;
    static final int ERROR_REGISTRATION = 31301;
    static final int ERROR_GENERIC = 31000;

    private static Handler mainHandler;

    private Voice() {
    }

    static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Places an outgoing call. The call starts CONNECTING and then reports ringing and connected
     * through the listener, unless it is disconnected first. An empty access token fails the
     * connection instead.
     */
    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        Map<String, String> params = options.getParams();
        final Call call = new Call(Call.newSid(), params.get("From"), params.get("To"), listener);
        // Only an empty token fails here; the SDK also fails a call whose token Twilio rejects.
        if (TextUtils.isEmpty(options.getAccessToken())) {
            call.fail(new CallException(ERROR_INVALID_ACCESS_TOKEN, "Invalid Access Token"));
        } else {
            call.startOutgoing();
        }
        return call;
    }

    /**
     * Binds the access token to the push token. Success reaches onRegistered, a missing token
     * reaches onError.
     */
    public static void register(final String accessToken, RegistrationChannel channel, final String fcmToken,
                                final RegistrationListener listener) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Any pair of non-empty tokens counts as registered and nothing is sent, while the
                // SDK registers the push token with Twilio and reports the outcome from there.
                if (TextUtils.isEmpty(accessToken)) {
                    listener.onError(new RegistrationException(ERROR_INVALID_ACCESS_TOKEN, "Invalid Access Token"),
                            accessToken, fcmToken);
                } else if (TextUtils.isEmpty(fcmToken)) {
                    listener.onError(new RegistrationException(ERROR_REGISTRATION, "Registration failed: no push token"),
                            accessToken, fcmToken);
                } else {
                    listener.onRegistered(accessToken, fcmToken);
                }
            }
        });
    }

    /**
     * Reads a Twilio push. A call message becomes a CallInvite, a cancel message a
     * CancelledCallInvite; both reach the listener on the main thread. Returns false for a map that
     * is no valid Twilio Voice message.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, final MessageListener listener) {
        if (data == null) {
            return false;
        }
        String type = data.get(KEY_MESSAGE_TYPE);
        final String sid = data.get(KEY_CALL_SID);
        final String from = data.get(KEY_FROM);
        final String to = data.get(KEY_TO);
        if (TextUtils.isEmpty(sid)) {
            return false;
        }
        if (TYPE_CALL.equals(type)) {
            final CallInvite invite = new CallInvite(sid, from, to);
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onCallInvite(invite);
                }
            });
            return true;
        } else if (TYPE_CANCEL.equals(type)) {
            final CancelledCallInvite cancelled = new CancelledCallInvite(sid, from);
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelledCallInvite(cancelled, null);
                }
            });
            return true;
        }
        return false;
    }
}
