package com.prinono.callfree.modules.event;

/**
 * ReturnService found the overlay permission granted: bring the app back to the front.
 */
public class OnReturnAppEvent {
}
