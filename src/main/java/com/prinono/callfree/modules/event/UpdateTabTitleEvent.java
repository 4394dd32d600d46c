package com.prinono.callfree.modules.event;

/**
 * The dialpad was shown or hidden, so the dial tab's title follows.
 */
public class UpdateTabTitleEvent {
    private final boolean mDialpadVisibility;

    public UpdateTabTitleEvent(boolean dialpadVisibility) {
        this.mDialpadVisibility = dialpadVisibility;
    }

    public boolean ismDialpadVisibility() {
        return mDialpadVisibility;
    }
}
