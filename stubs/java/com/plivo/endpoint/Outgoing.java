/*
 * Stand-in for com.plivo.endpoint.Outgoing (Plivo Android endpoint SDK, not served): an outgoing
 * call. call() reports the call, ringing and answered in turn (or invalid for an empty
 * destination); hangup() reports the hang-up once. The backend (backend.CallApi) is told when the
 * call is answered and how long it lasted, as Plivo's callbacks tell it.
 */
package com.plivo.endpoint;

import android.os.SystemClock;
import android.text.TextUtils;

import backend.CallApi;

import java.util.Map;

public class Outgoing {
    private enum State { IDLE, CALLING, RINGING, ANSWERED, ENDED }

    private final Endpoint endpoint;
    private String callId;
    private String toContact;
    private State state = State.IDLE;
    private long answeredAt = -1;

    Outgoing(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getCallId() {
        return callId;
    }

    public String getToContact() {
        return toContact;
    }

    /**
     * Dials the destination; the SIP headers (X-PH-*) would travel with the INVITE. Returns false
     * if not placed.
     */
    public synchronized boolean call(String dest, Map<String, String> extraHeaders) {
        if (state != State.IDLE) {
            return false;
        }
        toContact = dest;
        callId = Endpoint.newCallId();
        if (TextUtils.isEmpty(dest) || !endpoint.isLoggedIn()) {
            state = State.ENDED;
            endpoint.post(new Runnable() {
                @Override
                public void run() {
                    endpoint.listener().onOutgoingCallInvalid(Outgoing.this);
                }
            });
            return false;
        }
        state = State.CALLING;
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                if (advance(State.CALLING, State.CALLING)) {
                    endpoint.listener().onOutgoingCall(Outgoing.this);
                }
            }
        });
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                if (advance(State.CALLING, State.RINGING)) {
                    endpoint.listener().onOutgoingCallRinging(Outgoing.this);
                }
            }
        });
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                if (advance(State.RINGING, State.ANSWERED)) {
                    answeredAt = SystemClock.elapsedRealtime();
                    CallApi.voiceStatus(callId, toContact, false, -1);
                    endpoint.listener().onOutgoingCallAnswered(Outgoing.this);
                }
            }
        });
        return true;
    }

    public void hangup() {
        synchronized (this) {
            if (state == State.IDLE || state == State.ENDED) {
                return;
            }
            state = State.ENDED;
        }
        if (answeredAt >= 0) {
            CallApi.voiceStatus(callId, toContact, false, (SystemClock.elapsedRealtime() - answeredAt) / 1000);
        }
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                endpoint.listener().onOutgoingCallHangup(Outgoing.this);
            }
        });
    }

    private synchronized boolean advance(State expected, State next) {
        if (state != expected) {
            return false;
        }
        state = next;
        return true;
    }
}
