/*
 * Stand-in for com.twilio.voice.RegistrationException (Twilio Voice Android SDK, not served): the
 * error a push registration reports, with its Twilio error code.
 */
package com.twilio.voice;

public class RegistrationException extends Exception {
    private final int errorCode;

    RegistrationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
