/*
 * Immutable event carrying one number, fixed at construction and read by whoever receives it.
 */
package com.prinono.callfree.modules.event;

/**
 * A number to fill in on the dialpad.
 */
public class DeliverNumberEvent {
    private final String number;

    public DeliverNumberEvent(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
