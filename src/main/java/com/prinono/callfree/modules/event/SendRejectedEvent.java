package com.prinono.callfree.modules.event;

/**
 * The server rejected a text (error 422).
 */
public class SendRejectedEvent {
}
