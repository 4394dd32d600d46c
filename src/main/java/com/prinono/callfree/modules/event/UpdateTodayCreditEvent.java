package com.prinono.callfree.modules.event;

/**
 * Today's earned credit changed.
 */
public class UpdateTodayCreditEvent {
    private final int credit;

    public UpdateTodayCreditEvent(int credit) {
        this.credit = credit;
    }

    public int getCredit() {
        return credit;
    }
}
