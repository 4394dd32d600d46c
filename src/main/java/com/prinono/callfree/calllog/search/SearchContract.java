/*
 * Holds only constants. SEARCH_URI is parsed once when the class loads, and the private
 * constructor blocks instances.
 */
package com.prinono.callfree.calllog.search;

import android.net.Uri;

/**
 * Message search of the app's own store: SEARCH_URI?pattern=text gives the matching messages
 * (_id, thread_id, address, body, date, ...).
 */
public final class SearchContract {
    public static final Uri SEARCH_URI = Uri.parse("content://tf_mmssms/search");

    private SearchContract() {
    }
}
