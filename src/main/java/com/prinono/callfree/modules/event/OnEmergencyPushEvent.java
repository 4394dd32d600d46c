/*
 * Immutable event wrapping the push's description text, fixed at construction.
 */
package com.prinono.callfree.modules.event;

/**
 * An emergency push arrived; content is its description.
 */
public class OnEmergencyPushEvent {
    private final String content;

    public OnEmergencyPushEvent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
