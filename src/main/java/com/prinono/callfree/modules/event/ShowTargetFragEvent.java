package com.prinono.callfree.modules.event;

/**
 * Asks the main screen to show a tab (0 dial, 1 messages, 2 contacts, 3 profile; -1 none) and,
 * for the dial tab, to fill in a number.
 */
public class ShowTargetFragEvent {
    private final int target;
    private final String number;

    public ShowTargetFragEvent(int target, String number) {
        this.target = target;
        this.number = number;
    }

    public int getTarget() {
        return target;
    }

    public String getNumber() {
        return number;
    }
}
