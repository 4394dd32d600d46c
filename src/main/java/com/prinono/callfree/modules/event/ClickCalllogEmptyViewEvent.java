package com.prinono.callfree.modules.event;

/**
 * The empty call-log view was tapped.
 */
public class ClickCalllogEmptyViewEvent {
}
