/*
 * Collects the URIs and the column list used for the app's own SMS rows. Both URIs come from
 * LocalContract.SMS_URI, and the marker one adds the path segment draft.
 */
package com.prinono.callfree.dao.providers.local;

import android.net.Uri;

/**
 * The app's own SMS rows as MessageSyncProvider reads and writes them.
 */
public final class SmsUris {

    /**
     * The same Uri instance as LocalContract.SMS_URI, so the two names always refer to one table.
     */
    public static final Uri SMS_URI = LocalContract.SMS_URI;

    /** Read by position in MessageSyncProvider.cursorToValues. */
    public static final String[] SMS_PROJECTION = {"_id", "sys_id", "thread_id", "address", "person",
            "date", "date_sent", "protocol", "read", "status", "type", "reply_path_present", "subject",
            "body", "service_center", "locked", "sub_id", "error_code", "creator", "seen"};

    /** A row inserted here and deleted at once refreshes its thread without showing as a message. */
    public static final Uri THREAD_MARKER_URI = Uri.withAppendedPath(LocalContract.SMS_URI, "draft");

    private SmsUris() {
    }
}
