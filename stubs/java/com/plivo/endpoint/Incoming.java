/*
 * Stand-in for com.plivo.endpoint.Incoming (Plivo Android endpoint SDK, not served): a ringing
 * incoming call. answer(), hangup() and reject() end in the matching EventListener callback, once
 * per state change. The backend (backend.CallApi) is told when the call is answered and how long
 * it lasted, as Plivo's callbacks tell it.
 */
package com.plivo.endpoint;

import android.os.SystemClock;

import backend.CallApi;

public class Incoming {
    private enum State { RINGING, ANSWERED, ENDED }

    private final Endpoint endpoint;
    private final String callId;
    private final String fromContact;
    private final String toContact;
    private State state = State.RINGING;
    private long answeredAt = -1;

    Incoming(Endpoint endpoint, String callId, String fromContact, String toContact) {
        this.endpoint = endpoint;
        this.callId = callId;
        this.fromContact = fromContact;
        this.toContact = toContact;
    }

    public String getCallId() {
        return callId;
    }

    public String getFromContact() {
        return fromContact;
    }

    public String getToContact() {
        return toContact;
    }

    public synchronized void answer() {
        if (state != State.RINGING) {
            return;
        }
        state = State.ANSWERED;
        answeredAt = SystemClock.elapsedRealtime();
        CallApi.voiceStatus(callId, fromContact, true, -1);
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                endpoint.listener().onIncomingCallAnswered(Incoming.this);
            }
        });
    }

    public synchronized void hangup() {
        if (state == State.ENDED) {
            return;
        }
        if (state == State.ANSWERED) {
            CallApi.voiceStatus(callId, fromContact, true, (SystemClock.elapsedRealtime() - answeredAt) / 1000);
        }
        state = State.ENDED;
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                endpoint.listener().onIncomingCallHangup(Incoming.this);
            }
        });
    }

    public synchronized void reject() {
        if (state != State.RINGING) {
            return;
        }
        state = State.ENDED;
        endpoint.post(new Runnable() {
            @Override
            public void run() {
                endpoint.listener().onIncomingCallRejected(Incoming.this);
            }
        });
    }
}
