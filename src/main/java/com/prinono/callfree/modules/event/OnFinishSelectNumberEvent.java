package com.prinono.callfree.modules.event;

/**
 * The number choice is done: the number screens close.
 */
public class OnFinishSelectNumberEvent {
}
