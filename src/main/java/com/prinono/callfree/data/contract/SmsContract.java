/*
 * Defines the constants for reading and writing the app's text table. These are a base URI, one
 * URI per folder, the column names, the numeric values of the type column and a newest-first sort
 * order. The MESSAGE_TYPE values follow the folder URIs in order, inbox 1 through queued 6. The
 * extra columns sms_type and sms_sub_type tell plain texts from service notices.
 */
package com.prinono.callfree.data.contract;

import android.net.Uri;

/**
 * The app's own text message table, served under the authority "tf_sms" (the app keeps its texts
 * here, not in the system store). The folders and columns follow the platform's Telephony.Sms
 * layout, with the app's own columns sms_type / sms_sub_type / error_code added.
 */
public final class SmsContract {

    public static final String AUTHORITY = "tf_sms";

    /**
     * Has no trailing slash, and each folder URI below is built by string concatenation with its
     * own leading slash rather than by appending to this Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri INBOX_URI = Uri.parse("content://" + AUTHORITY + "/inbox");
    public static final Uri SENT_URI = Uri.parse("content://" + AUTHORITY + "/sent");
    public static final Uri DRAFT_URI = Uri.parse("content://" + AUTHORITY + "/draft");
    public static final Uri OUTBOX_URI = Uri.parse("content://" + AUTHORITY + "/outbox");
    public static final Uri FAILED_URI = Uri.parse("content://" + AUTHORITY + "/failed");
    public static final Uri QUEUED_URI = Uri.parse("content://" + AUTHORITY + "/queued");

    public static final String _ID = "_id";
    public static final String THREAD_ID = "thread_id";
    public static final String ADDRESS = "address";
    public static final String DATE = "date";
    public static final String DATE_SENT = "date_sent";
    public static final String READ = "read";
    public static final String SEEN = "seen";
    public static final String STATUS = "status";
    public static final String TYPE = "type";
    public static final String BODY = "body";
    public static final String LOCKED = "locked";
    public static final String ERROR_CODE = "error_code";
    public static final String SERVICE_CENTER = "service_center";
    public static final String REPLY_PATH_PRESENT = "reply_path_present";
    /** 0 text, 1 in-app message, 2 notice from the service. */
    public static final String SMS_TYPE = "sms_type";
    /** Notice kind for sms_type 2 (203 credit, 204 purchase, 206 fee, 207 number, 208 operation). */
    public static final String SMS_SUB_TYPE = "sms_sub_type";

    /**
     * Values stored in the type column, in the same order as the folder URIs above. 0 stands for
     * all folders rather than a stored folder.
     */
    public static final int MESSAGE_TYPE_ALL = 0;
    public static final int MESSAGE_TYPE_INBOX = 1;
    public static final int MESSAGE_TYPE_SENT = 2;
    public static final int MESSAGE_TYPE_DRAFT = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5;
    public static final int MESSAGE_TYPE_QUEUED = 6;

    /**
     * Newest message first, by the date column.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    private SmsContract() {
    }
}
