/*
 * Stand-in for com.twilio.voice.Call (Twilio Voice Android SDK, not served): one call and its
 * state. No network: an outgoing call goes CONNECTING -> RINGING -> CONNECTED, an accepted invite
 * CONNECTING -> CONNECTED, and disconnect() ends either in DISCONNECTED. Every listener callback is
 * posted to the main thread. As Twilio's status callbacks do, the backend (backend.CallApi) is told
 * when a call connects and, when it ends, how long it lasted (on the device's clock).
 */
package com.twilio.voice;

import android.os.SystemClock;

import backend.CallApi;

import java.util.Locale;
import java.util.UUID;

public class Call {

    public enum State {
        CONNECTING,
        RINGING,
        CONNECTED,
        /**
         * No code here ever sets RECONNECTING, so onReconnecting and onReconnected never fire,
         * unlike the SDK, which reports them when the network drops during a call.
         */
        RECONNECTING,
        DISCONNECTED
    }

    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onRinging(Call call);

        void onConnected(Call call);

        void onReconnecting(Call call, CallException callException);

        void onReconnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    private final String sid;
    private final String from;
    private final String to;
    private final Listener listener;
    private volatile State state = State.CONNECTING;
    private boolean muted;
    private boolean incoming;
    private long connectedAt = -1;
    private final StringBuilder sentDigits = new StringBuilder();

    Call(String sid, String from, String to, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    static String newSid() {
        return "CA" + UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.US);
    }

    /** Outgoing: ringing, then answered by the far end. */
    void startOutgoing() {
        Voice.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (moveTo(State.CONNECTING, State.RINGING)) {
                    listener.onRinging(Call.this);
                }
            }
        });
        Voice.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (moveTo(State.RINGING, State.CONNECTED)) {
                    connected();
                    listener.onConnected(Call.this);
                }
            }
        });
    }

    /** Accepted invite: the media connects without a ringing phase. */
    void startAccepted() {
        incoming = true;
        Voice.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (moveTo(State.CONNECTING, State.CONNECTED)) {
                    connected();
                    listener.onConnected(Call.this);
                }
            }
        });
    }

    private void connected() {
        connectedAt = SystemClock.elapsedRealtime();
        CallApi.voiceStatus(sid, incoming ? from : to, incoming, -1);
    }

    void fail(final CallException error) {
        state = State.DISCONNECTED;
        Voice.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectFailure(Call.this, error);
            }
        });
    }

    private synchronized boolean moveTo(State expected, State next) {
        if (state != expected) {
            return false;
        }
        state = next;
        return true;
    }

    public State getState() {
        return state;
    }

    public String getSid() {
        return sid;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** Ends the call; onDisconnected follows once, on the main thread. */
    public void disconnect() {
        synchronized (this) {
            if (state == State.DISCONNECTED) {
                return;
            }
            state = State.DISCONNECTED;
        }
        if (connectedAt >= 0) {
            CallApi.voiceStatus(sid, incoming ? from : to, incoming, (SystemClock.elapsedRealtime() - connectedAt) / 1000);
        }
        Voice.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onDisconnected(Call.this, null);
            }
        });
    }

    /**
     * Only stores the flag, which nothing reads; the SDK mutes the microphone audio of the call.
     */
    public void mute(boolean mute) {
        this.muted = mute;
    }

    /** DTMF digits go into a connected call only; other characters are refused. */
    public void sendDigits(String digits) {
        if (digits == null || !digits.matches("[0-9*#wW]+")) {
            throw new IllegalArgumentException("Invalid digits: " + digits);
        }
        if (state == State.CONNECTED) {
            // Digits are only added to a buffer that nothing reads; the SDK plays them as DTMF
            // tones into the call.
            sentDigits.append(digits);
        }
    }
}
