/*
 * Collects the fixed URIs and the thread projection that MessageProvider's matcher answers, so
 * callers can build requests without spelling out authority strings.
 */
package com.prinono.callfree.dao.providers.local;

import android.net.Uri;

/**
 * URIs of the app's own message store (MessageProvider). tf_sms mirrors the platform's
 * content://sms and tf_mmssms mirrors content://mms-sms.
 */
public final class LocalContract {

    public static final String SMS_AUTHORITY = "tf_sms";
    public static final String MMSSMS_AUTHORITY = "tf_mmssms";

    /** Every message; inbox, sent, draft, outbox, failed and queued are sub-paths. */
    public static final Uri SMS_URI = Uri.parse("content://" + SMS_AUTHORITY);
    /** Root that every write notifies (the form PopupService observes). */
    public static final Uri MMSSMS_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/");

    private LocalContract() {
    }

    /** Thread rows: _id, sys_id, date, message_count, recipient_ids, snippet, snippet_cs, read, type, error, has_attachment. */
    public static final class Threads {
        /** conversations/{id} lists the messages of one thread. */
        public static final Uri CONTENT_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/conversations");
        /** The thread rows themselves. */
        public static final Uri SIMPLE_URI = CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
        /** threadID?recipient=a&recipient=b gets or creates the thread of those recipients. */
        public static final Uri THREAD_ID_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/threadID");
        /**
         * Only a delete is accepted here; it removes threads that no message refers to.
         */
        public static final Uri OBSOLETE_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");
        /**
         * A query returns at most one locked message _id. locked/{thread id} limits the check to
         * one thread, so a returned row means that thread has something locked.
         */
        public static final Uri LOCKED_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/locked");
        /**
         * A query gives the _id and thread_id of draft messages (type 3).
         */
        public static final Uri DRAFT_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/draft");
        /**
         * Messages of types 4, 5 and 6 (outbox, failed, queued).
         */
        public static final Uri UNDELIVERED_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/undelivered");
        /**
         * Leaves out sys_id and type, which the threads table also has.
         */
        public static final String[] PROJECTION = {"_id", "date", "message_count", "recipient_ids",
                "snippet", "snippet_cs", "read", "error", "has_attachment"};
    }

    /** canonical-address/{id} gives the "address" of one recipient id. */
    public static final class Addresses {
        public static final Uri CONTENT_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/canonical-address");
        /**
         * Every address row, filterable with the caller's selection.
         */
        public static final Uri ALL_URI = Uri.parse("content://" + MMSSMS_AUTHORITY + "/canonical-addresses");
    }
}
