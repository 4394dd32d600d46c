/*
 * Gives screens one call to make every observer of the message store reload.
 */
package com.prinono.callfree.dao.data;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.dao.providers.local.LocalContract;

/**
 * The app's message data as the screens see it.
 */
public final class DataStore {

    private DataStore() {
    }

    /**
     * Tells every list over the message store to load again.
     */
    public static void refresh() {
        // With a null observer, every ContentObserver registered on MMSSMS_URI is told of the
        // change, along with those registered on its descendants.
        CallFreeApplication.getInstance().getContentResolver().notifyChange(LocalContract.MMSSMS_URI, null);
    }
}
