/*
 * Builds ContentValues rows for the message store and writes them through the ContentResolver or
 * SmsProviderHelper. addMessageToUri only inserts and leaves the folder to the uri it is given.
 * moveMessageToFolder rewrites type, read state, sub_id and error_code, and reports success only
 * when exactly one row changed. The folder checks use the Telephony.Sms type constants, so the
 * stored type values are the platform's.
 */
package com.prinono.callfree.calllog.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.dao.providers.local.LocalContract;

/**
 * Message helpers over the app's own store (content://tf_sms), in the manner of Telephony.Sms.
 */
public final class AddressUtils {

    /** Every message row. */
    public static final Uri CONTENT_URI = LocalContract.SMS_URI;
    /**
     * Another name for CONTENT_URI that refers to the same Uri object.
     */
    public static final Uri uri = CONTENT_URI;
    /** Rows waiting for the send service. */
    public static final Uri OUTGOING_URI = Uri.withAppendedPath(CONTENT_URI, "queued");

    public static final class Messages {
        /**
         * The same object as the outer CONTENT_URI, so both names always point at the same table.
         */
        public static final Uri CONTENT_URI = AddressUtils.CONTENT_URI;
    }

    private AddressUtils() {
    }

    /**
     * Inserts one message into the given folder uri. A threadId of -1 leaves the thread to the
     * provider, which finds it from the address.
     */
    public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
                                      String subject, Long date, boolean read, boolean deliveryReport,
                                      long threadId) {
        // 8 is only an initial capacity hint. At most six keys are put.
        ContentValues values = new ContentValues(8);
        values.put("address", address);
        // A null date leaves the date column out of the insert entirely.
        if (date != null) {
            values.put("date", date);
        }
        values.put("read", read ? 1 : 0);
        // Subject is always put, so a null subject is written as an explicit null.
        values.put("subject", subject);
        values.put("body", body);
        // Sets status only when a delivery report is wanted. Otherwise the column is left out.
        if (deliveryReport) {
            values.put("status", Sms.STATUS_PENDING);
        }
        if (threadId != -1L) {
            values.put("thread_id", threadId);
        }
        // Returns the resolver's result as is, which may be null if the insert does not happen.
        return resolver.insert(uri, values);
    }

    /**
     * Moves a message to a folder, marking it read (outbox, sent) or unread (failed, queued), and
     * records the send mode (in sub_id) and the error code. True when exactly one row changed.
     */
    public static boolean moveMessageToFolder(Context context, Uri uri, int folder, String sendMode, int error) {
        // A null uri returns false before any values are built.
        if (uri == null) {
            return false;
        }
        boolean markAsUnread = false;
        boolean markAsRead = false;
        // Inbox and draft change neither read flag, so the row keeps its read state. Example: SENT
        // sets read to 1, QUEUED sets it to 0. Any other type returns false without writing.
        switch (folder) {
            case Sms.MESSAGE_TYPE_INBOX:
            case Sms.MESSAGE_TYPE_DRAFT:
                break;
            case Sms.MESSAGE_TYPE_OUTBOX:
            case Sms.MESSAGE_TYPE_SENT:
                markAsRead = true;
                break;
            case Sms.MESSAGE_TYPE_FAILED:
            case Sms.MESSAGE_TYPE_QUEUED:
                markAsUnread = true;
                break;
            default:
                return false;
        }
        ContentValues values = new ContentValues(4);
        values.put("type", folder);
        if (markAsUnread) {
            values.put("read", 0);
        } else if (markAsRead) {
            values.put("read", 1);
        }
        // sendMode is stored in the sub_id column. A null sendMode writes null there.
        values.put("sub_id", sendMode);
        values.put("error_code", error);
        // Any count other than 1 returns false: 0 when no row matches, more than 1 when the uri
        // matches several rows.
        return 1 == SmsProviderHelper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    /** Sent, outbox, failed and queued messages are outgoing. */
    public static boolean isOutgoingFolder(int messageType) {
        // Inbox and draft are the only standard types that this check treats as not outgoing.
        return messageType == Sms.MESSAGE_TYPE_FAILED
                || messageType == Sms.MESSAGE_TYPE_OUTBOX
                || messageType == Sms.MESSAGE_TYPE_SENT
                || messageType == Sms.MESSAGE_TYPE_QUEUED;
    }

    public static boolean isShortCode(String address) {
        return PhoneNumberChecker.isShortNumber(address);
    }
}
