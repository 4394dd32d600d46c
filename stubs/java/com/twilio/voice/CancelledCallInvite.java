/*
 * Stand-in for com.twilio.voice.CancelledCallInvite (Twilio Voice Android SDK, not served): the
 * caller hung up before the invite was answered.
 */
package com.twilio.voice;

public class CancelledCallInvite {
    private final String callSid;
    private final String from;

    CancelledCallInvite(String callSid, String from) {
        this.callSid = callSid;
        this.from = from;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getFrom() {
        return from;
    }
}
