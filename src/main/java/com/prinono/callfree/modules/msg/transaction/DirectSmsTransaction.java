/*
 * Writes one outgoing message row per recipient address, then sends an explicit SEND_MESSAGE
 * broadcast to SmsReceiverManager. The constructor copies the addresses, fixes one timestamp
 * shared by every row, and runs a provider query for the thread's newest message through
 * lookupLatestBody. Calling send delegates to insertAndNotify, which throws before writing
 * anything if dest is null or there are no addresses.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.util.SettingsStore;

public class DirectSmsTransaction implements Transaction {
    protected final Context context;
    protected final String dest;
    protected final int count;
    protected long sentTime;
    private final String[] addresses;
    protected final long threadId;

    /**
     * A null addresses array leaves count at 0, so a later send throws CallLogException; a
     * non-null array is copied, so later changes by the caller do not alter the recipients.
     */
    public DirectSmsTransaction(Context context, String[] addresses, String dest, long threadId) {
        this.context = context;
        this.dest = dest;

        if (addresses != null) {
            this.count = addresses.length;
            this.addresses = new String[count];
            System.arraycopy(addresses, 0, this.addresses, 0, count);
        } else {
            this.count = 0;
            this.addresses = null;
        }

        sentTime = System.currentTimeMillis();
        this.threadId = threadId;
        lookupLatestBody(threadId);
    }

    /**
     * Order matters: index 0 is read as the reply-path flag and index 1 as the service center.
     */
    private static final String[] columns = new String[] {
            "reply_path_present",
            "service_center",
    };

    // Returns the service center of the thread's latest message when it has a reply path.
    private String lookupLatestBody(long threadId) {
        Cursor cursor = null;
        try {
            Context context = this.context;
            // Sorting by date descending makes moveToFirst land on the thread's most recent
            // message; a null cursor or a thread with no rows yields null.
            cursor = SmsProviderHelper.query(context,
                    context.getContentResolver(),
                    AddressUtils.Messages.CONTENT_URI,
                    columns,
                    "thread_id = " + threadId,
                    null,
                    "date DESC");

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            boolean hasReplyPath = (1 == cursor.getInt(0));
            return hasReplyPath ? cursor.getString(1) : null;
        } finally {
            // Runs on every exit path, including the early null return, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean insertAndNotify(long threadId) throws CallLogException {
        if (dest == null || count == 0) {
            throw new CallLogException("Null message body or dest.");
        }

        SettingsStore settingsStore = SettingsStore.getInstance();
        boolean requestDeliveryReport = settingsStore.getBoolean("pref_key_sms_delivery_reports", false);
        for (int i = 0; i < count; ++i) {
            // A SQLiteException on one address is handed to SmsProviderHelper and the loop moves
            // on to the next address, so rows already written stay.
            try {
                AddressUtils.addMessageToUri(
                        context.getContentResolver(),
                        AddressUtils.OUTGOING_URI,
                        addresses[i],
                        dest,
                        null,
                        sentTime,
                        true,
                        requestDeliveryReport,
                        this.threadId);
            } catch (SQLiteException e) {
                SmsProviderHelper.handleSQLiteException(context, e);
            }
        }
        // Sent once after all rows, even if some inserts failed; the explicit class limits
        // delivery to SmsReceiverManager.
        Intent intent = new Intent();
        intent.setAction(TransactionBroadcaster.SEND_MESSAGE);
        intent.setClass(context, SmsReceiverManager.class);
        context.sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean send(long id) throws CallLogException {
        return insertAndNotify(id);
    }
}
