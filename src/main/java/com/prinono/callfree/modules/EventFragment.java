/*
 * A base fragment with two empty hooks for the app's user-data and call-count events, which
 * subclasses override and hosts call to pass those events on.
 */
package com.prinono.callfree.modules;

import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.event.UpdateCallNumUIEvent;

/**
 * A fragment that takes the app's user-data events. It does not register on EventBus itself:
 * each subclass registers and subscribes, and hosts forward these events to their children.
 */
public abstract class EventFragment extends BaseFragment {

    /**
     * Does nothing by default, so a subclass only overrides the events it cares about.
     */
    public void onUserDataChanged(CommonUserDataChangedEvent event) {
    }

    public void onCallNumUpdated(UpdateCallNumUIEvent event) {
    }
}
