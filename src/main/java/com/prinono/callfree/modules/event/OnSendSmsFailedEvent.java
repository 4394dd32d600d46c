/*
 * Event carrying the reason a text failed as one of three string constants. Receivers must compare
 * errorType with equals, since these are strings.
 */
package com.prinono.callfree.modules.event;

/**
 * Sending a text failed for the given reason (one of the ERROR_ values).
 */
public class OnSendSmsFailedEvent {
    public static final String ERROR_INSUFFICIENT = "insufficient";
    public static final String ERROR_EXPIRED = "expired";
    public static final String ERROR_FREE_LIMITED = "free_limited";

    public final String errorType;

    public OnSendSmsFailedEvent(String errorType) {
        this.errorType = errorType;
    }
}
