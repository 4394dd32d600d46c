package com.prinono.callfree.modules.event;

/**
 * Asks the main screen to show the subscription tip panel.
 */
public class SubscribeUserTipEvent {
}
