/*
 * The varargs constructor lets one event report any number of keys, including none.
 */
package com.prinono.callfree.modules.event;

/**
 * The given preference keys were changed.
 */
public class OnPreferencesChangedEvent {
    public final String[] keys;

    public OnPreferencesChangedEvent(String... keys) {
        this.keys = keys;
    }
}
