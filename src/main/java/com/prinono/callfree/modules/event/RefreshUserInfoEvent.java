package com.prinono.callfree.modules.event;

/**
 * The user's info changed on the server: fetch it again.
 */
public class RefreshUserInfoEvent {
}
