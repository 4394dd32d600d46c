package com.prinono.callfree.modules.event;

/**
 * The user signed out.
 */
public class LogoutEvent {
}
