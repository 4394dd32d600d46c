/*
 * States a call moves through, from ringing to answered, hung up, rejected or invalid.
 */
package com.prinono.callfree.modules.plivo.callback;

/**
 * Call states PlivoManager reports to its PlivoListener.
 */
public enum PlivoCallState {
    RINGING,
    ANSWERED,
    HANGUP,
    INVALID,
    REJECTED
}
