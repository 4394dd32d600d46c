/*
 * Holds fixed URIs for reading the platform's conversation threads and for resolving recipient ids
 * to addresses; it keeps no state and cannot be instantiated.
 */
package com.prinono.callfree.dao.providers;

import android.net.Uri;

/**
 * The platform's thread store (content://mms-sms), read when system threads are synced.
 */
public final class SystemContract {

    private SystemContract() {
    }

    public static final class Threads {
        /** Thread rows with _id and recipient_ids. */
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations?simple=true");
        /** ADDRESS_URI/{recipient id} gives its "address". */
        public static final Uri ADDRESS_URI = Uri.parse("content://mms-sms/canonical-address");
    }
}
