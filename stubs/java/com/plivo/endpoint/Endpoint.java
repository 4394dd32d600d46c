/*
 * Stand-in for com.plivo.endpoint.Endpoint (Plivo Android endpoint SDK, not served): a SIP endpoint
 * that logs in, places outgoing calls and turns an incoming-call push into an Incoming. No network:
 * a login with a user name and password succeeds, calls go through their states locally, and every
 * EventListener callback is posted to the main thread. An incoming-call push carries the keys
 * "callId", "caller" and "callee" (besides the app's own "extraHeaders"; FCM keeps "from" for
 * itself).
 */
package com.plivo.endpoint;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Endpoint {
    /** Push keys the stand-in reads from an incoming-call push. */
    static final String PUSH_CALL_ID = "callId";
    static final String PUSH_FROM = "caller";
    static final String PUSH_TO = "callee";

    private final boolean debug;
    private final EventListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean loggedIn;
    private String username;

    private Endpoint(boolean debug, EventListener listener, HashMap<String, Object> options) {
        this.debug = debug;
        this.listener = listener;
    }

    public static Endpoint newInstance(boolean debug, EventListener listener, HashMap<String, Object> options) {
        return new Endpoint(debug, listener, options);
    }

    public boolean login(String username, String password, String deviceToken) {
        return login(username, password, deviceToken, null);
    }

    /**
     * Logs in with the SIP credentials; the push token and certificate id bind incoming-call
     * pushes. Returns false (and reports onLoginFailed) without a user name or password.
     */
    public boolean login(String username, String password, String deviceToken, String certificateId) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            loggedIn = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginFailed();
                }
            });
            return false;
        }
        this.username = username;
        loggedIn = true;
        if (debug) {
            Log.d("PlivoEndpoint", "login " + username);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLogin();
            }
        });
        return true;
    }

    /**
     * Hands an incoming-call push to the endpoint, which then reports an Incoming. Ignored while
     * logged out.
     */
    public void relayVoipPushNotification(Map<String, String> push) {
        if (!loggedIn || push == null) {
            return;
        }
        String callId = push.get(PUSH_CALL_ID);
        if (TextUtils.isEmpty(callId)) {
            callId = newCallId();
        }
        String to = push.get(PUSH_TO);
        final Incoming incoming = new Incoming(this, callId, push.get(PUSH_FROM), TextUtils.isEmpty(to) ? username : to);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIncomingCall(incoming);
            }
        });
    }

    /** A new outgoing call, or null while logged out. */
    public Outgoing createOutgoingCall() {
        return loggedIn ? new Outgoing(this) : null;
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    EventListener listener() {
        return listener;
    }

    static String newCallId() {
        return UUID.randomUUID().toString();
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }
}
