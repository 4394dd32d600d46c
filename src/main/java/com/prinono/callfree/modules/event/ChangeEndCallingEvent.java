package com.prinono.callfree.modules.event;

/**
 * The call has ended.
 */
public class ChangeEndCallingEvent {
}
