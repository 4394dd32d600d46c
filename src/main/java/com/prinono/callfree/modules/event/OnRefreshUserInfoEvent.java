package com.prinono.callfree.modules.event;

/**
 * The user's info was refreshed after a purchase.
 */
public class OnRefreshUserInfoEvent {
}
