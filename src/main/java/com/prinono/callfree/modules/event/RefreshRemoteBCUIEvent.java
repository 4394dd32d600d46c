package com.prinono.callfree.modules.event;

/**
 * The remote broadcast banner content changed.
 */
public class RefreshRemoteBCUIEvent {
}
