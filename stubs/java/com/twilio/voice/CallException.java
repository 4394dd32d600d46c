/*
 * Stand-in for com.twilio.voice.CallException (Twilio Voice Android SDK, not served): the error a
 * call reports on failure or disconnect, with its Twilio error code.
 */
package com.twilio.voice;

public class CallException extends Exception {
    private final int errorCode;

    CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
