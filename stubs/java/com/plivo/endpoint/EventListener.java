/*
 * Stand-in for com.plivo.endpoint.EventListener (Plivo Android endpoint SDK, not served): the
 * callbacks an Endpoint reports login and call states through.
 */
package com.plivo.endpoint;

public interface EventListener {
    void onLogin();

    void onLoginFailed();

    void onIncomingCall(Incoming incoming);

    void onIncomingCallAnswered(Incoming incoming);

    void onIncomingCallHangup(Incoming incoming);

    void onIncomingCallRejected(Incoming incoming);

    void onOutgoingCall(Outgoing outgoing);

    void onOutgoingCallRinging(Outgoing outgoing);

    void onOutgoingCallAnswered(Outgoing outgoing);

    void onOutgoingCallHangup(Outgoing outgoing);

    void onOutgoingCallInvalid(Outgoing outgoing);
}
