/*
 * Callback contract through which Plivo endpoint events reach the app: login and logout, call
 * progress for each Incoming or Outgoing call given as a PlivoCallState, digits received during a
 * call, and a raw map of media metrics.
 */
package com.prinono.callfree.modules.plivo.callback;

import com.plivo.endpoint.Incoming;
import com.plivo.endpoint.Outgoing;

import java.util.HashMap;

/**
 * Login and call events of the Plivo endpoint, as PlivoManager forwards them.
 */
public interface PlivoListener {
    void onLogin(boolean status);

    void onLogout();

    void onIncomingCall(Incoming incoming, PlivoCallState status);

    void onOutgoingCall(Outgoing outgoing, PlivoCallState status);

    void onIncomingDigit(String digit);

    void mediaMetrics(HashMap map);
}
