package com.prinono.callfree.modules.event;

/**
 * An outgoing call was answered.
 */
public class DialSuccessEvent {
}
