/*
 * Event telling listeners which kind of user data changed. The type stays 0 until set, which
 * already reads as an account and number change.
 */
package com.prinono.callfree.modules.event;

/**
 * The current user's data changed. Type 0: account and number changed; type 1: the balance changed.
 */
public class CommonUserDataChangedEvent {
    private int changeType;

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }
}
