/*
 * Wraps the set-based ThreadIdResolver for a single address, so callers don't build the set
 * themselves.
 */
package com.prinono.callfree.calllog.provider;

import android.content.Context;

import com.prinono.callfree.dao.providers.local.ThreadIdResolver;

import java.util.Collections;

/**
 * Looks up the app-store thread of one address without creating it.
 */
public final class ThreadIdHelper {

    private ThreadIdHelper() {
    }

    /**
     * Returns the thread id, or -1 when that address has no thread.
     */
    public static long getThreadId(Context context, String address) {
        // Collections.singleton makes an immutable one-element set. A null address gives a set
        // that holds null.
        return ThreadIdResolver.resolve(context, Collections.singleton(address), false);
    }
}
