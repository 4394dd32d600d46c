package com.prinono.callfree.modules.event;

/**
 * The subscription info has been fetched and stored.
 */
public class OnGetSubscriptionInfoEvent {
}
