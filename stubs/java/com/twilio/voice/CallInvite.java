/*
 * Stand-in for com.twilio.voice.CallInvite (Twilio Voice Android SDK, not served): an incoming call
 * made from a push. accept() gives a Call that connects; reject() declines it. An invite is used
 * once.
 */
package com.twilio.voice;

import android.content.Context;

public class CallInvite {
    private final String callSid;
    private final String from;
    private final String to;
    private boolean handled;

    CallInvite(String callSid, String from, String to) {
        this.callSid = callSid;
        this.from = from;
        this.to = to;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }

    public synchronized Call accept(Context context, Call.Listener listener) {
        Call call = new Call(callSid, from, to, listener);
        if (handled) {
            call.fail(new CallException(Voice.ERROR_GENERIC, "Call invite already handled"));
        } else {
            handled = true;
            call.startAccepted();
        }
        return call;
    }

    public synchronized void reject(Context context) {
        // Only marks the invite as used; the SDK also tells Twilio to decline the call, which ends
        // it for the caller.
        handled = true;
    }
}
