package com.prinono.callfree.modules.plivo;

import com.plivo.endpoint.Endpoint;
import com.plivo.endpoint.EventListener;
import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;
import com.prinono.callfree.modules.plivo.callback.PlivoCallState;
import com.prinono.callfree.modules.plivo.callback.PlivoListener;
import com.prinono.callfree.util.Logger2;

import java.util.HashMap;

/**
 * Owns the Plivo endpoint (created from PlivoSession.config) and forwards its callbacks to the one
 * PlivoListener that TwilioManager installs for each registration.
 */
public class PlivoManager implements EventListener {
    private static final String TAG = "PlivoManager";
    private static PlivoManager sInstance;

    private Endpoint endpoint;
    private PlivoListener listener;

    private PlivoManager() {
    }

    public static synchronized PlivoManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlivoManager();
        }
        return sInstance;
    }

    /**
     * (Re)creates the endpoint, with its debug logging on or off.
     */
    public void setEnabled(boolean enabled) {
        endpoint = Endpoint.newInstance(enabled, this, PlivoSession.config);
        PlivoSession.setEndpoint(endpoint);
    }

    private Endpoint endpoint() {
        if (endpoint == null) {
            setEnabled(false);
        }
        return endpoint;
    }

    public void setListener(PlivoListener listener) {
        this.listener = listener;
    }

    /**
     * Logs in for incoming calls: the push token and credential bind this device's pushes.
     */
    public void register(String username, String password, String fcmToken, String credential) {
        PlivoSession.setToken(fcmToken);
        endpoint().login(username, password, fcmToken, credential);
    }

    public boolean login(String username, String password, String token) {
        return endpoint().login(username, password, token);
    }

    public void handleIncomingPush(HashMap<String, String> push) {
        endpoint().relayVoipPushNotification(push);
    }

    public Outgoing createOutgoingCall() {
        return endpoint().createOutgoingCall();
    }

    @Override
    public void onLogin() {
        Logger2.logDebug(TAG, "onLogin");
        if (listener != null) {
            listener.onLogin(true);
        }
    }

    @Override
    public void onLoginFailed() {
        Logger2.logDebug(TAG, "onLoginFailed");
        if (listener != null) {
            listener.onLogin(false);
        }
    }

    @Override
    public void onIncomingCall(Incoming incoming) {
        if (listener != null) {
            listener.onIncomingCall(incoming, PlivoCallState.RINGING);
        }
    }

    @Override
    public void onIncomingCallAnswered(Incoming incoming) {
        if (listener != null) {
            listener.onIncomingCall(incoming, PlivoCallState.ANSWERED);
        }
    }

    @Override
    public void onIncomingCallHangup(Incoming incoming) {
        if (listener != null) {
            listener.onIncomingCall(incoming, PlivoCallState.HANGUP);
        }
    }

    @Override
    public void onIncomingCallRejected(Incoming incoming) {
        if (listener != null) {
            listener.onIncomingCall(incoming, PlivoCallState.REJECTED);
        }
    }

    @Override
    public void onOutgoingCall(Outgoing outgoing) {
        Logger2.logDebug(TAG, "onOutgoingCall " + outgoing.getCallId());
    }

    @Override
    public void onOutgoingCallRinging(Outgoing outgoing) {
        if (listener != null) {
            listener.onOutgoingCall(outgoing, PlivoCallState.RINGING);
        }
    }

    @Override
    public void onOutgoingCallAnswered(Outgoing outgoing) {
        if (listener != null) {
            listener.onOutgoingCall(outgoing, PlivoCallState.ANSWERED);
        }
    }

    @Override
    public void onOutgoingCallHangup(Outgoing outgoing) {
        if (listener != null) {
            listener.onOutgoingCall(outgoing, PlivoCallState.HANGUP);
        }
    }

    @Override
    public void onOutgoingCallInvalid(Outgoing outgoing) {
        if (listener != null) {
            listener.onOutgoingCall(outgoing, PlivoCallState.INVALID);
        }
    }
}
