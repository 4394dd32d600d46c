/*
 * Names the URIs, thread columns and sort order of the conversation provider, all built from one
 * authority string. A thread list is read from CONVERSATIONS_URI with THREAD_PROJECTION. Its
 * recipients are found by splitting RECIPIENT_IDS and matching each id against the rows of
 * CANONICAL_ADDRESSES_URI.
 */
package com.prinono.callfree.data.contract;

import android.net.Uri;

/**
 * The app's conversation view over its texts, served under the authority "tf_mmssms" (the
 * platform's mms-sms layout): conversations (threads), the messages of one thread at
 * conversations/&lt;thread id&gt;, canonical addresses, undelivered messages and search.
 */
public final class MessageContract {

    public static final String AUTHORITY = "tf_mmssms";

    /**
     * Unlike SmsContract.CONTENT_URI, this base URI ends with a slash.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");
    /** Thread rows (THREAD_PROJECTION); append a thread id for that thread's messages. */
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://" + AUTHORITY + "/conversations");
    /** Rows (_id, address); thread rows name their recipients by these ids in recipient_ids. */
    public static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://" + AUTHORITY + "/canonical-addresses");
    public static final Uri UNDELIVERED_URI = Uri.parse("content://" + AUTHORITY + "/undelivered");
    /** Message search: query parameter "pattern". */
    public static final Uri SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/search");

    // Thread columns
    public static final String _ID = "_id";
    public static final String DATE = "date";
    public static final String MESSAGE_COUNT = "message_count";
    /** Space-separated ids of CANONICAL_ADDRESSES_URI rows. */
    public static final String RECIPIENT_IDS = "recipient_ids";
    public static final String SNIPPET = "snippet";
    public static final String READ = "read";
    public static final String ERROR = "error";
    public static final String HAS_ATTACHMENT = "has_attachment";

    /**
     * Readers that go by index depend on this order: _id is column 0, recipient_ids column 3 and
     * has_attachment column 7.
     */
    public static final String[] THREAD_PROJECTION = {
            _ID, DATE, MESSAGE_COUNT, RECIPIENT_IDS, SNIPPET, READ, ERROR, HAS_ATTACHMENT
    };

    /** Messages of a thread: the column order MessageCursorAdapter reads by position. */
    public static final String TRANSPORT_TYPE = "transport_type";

    /**
     * Passed as SQL ORDER BY text, so the highest date, the newest thread, comes first.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    private MessageContract() {
    }
}
