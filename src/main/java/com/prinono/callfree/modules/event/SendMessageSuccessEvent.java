package com.prinono.callfree.modules.event;

/**
 * A text was sent.
 */
public class SendMessageSuccessEvent {
}
