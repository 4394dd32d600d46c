package com.prinono.callfree.modules.event;

/**
 * The number the user calls from has changed.
 */
public class UpdateCallNumUIEvent {
}
