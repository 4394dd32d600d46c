package com.prinono.callfree.modules.event;

/**
 * The recording dialog should be shown.
 */
public class RecordingDialogEvent {
}
