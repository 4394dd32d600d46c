/*
 * Stand-in for com.plivo.endpoint.Incoming (Plivo Android endpoint SDK, not served): a ringing
 * incoming call. answer(), hangup() and reject() end in the matching EventListener callback, once
 * per state change.
 */
package com.plivo.endpoint;

public class Incoming {
    private enum State { RINGING, ANSWERED, ENDED }

    private final Endpoint endpoint;
    private final String callId;
    private final String fromContact;
    private final String toContact;
    private State state = State.RINGING;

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
