/*
 * Holds one received text for the popup. It is built either from a Bundle or from explicit fields.
 * load then fills missing store fields and resolves the sender's name, and toBundle writes the
 * same keys back so getIntent can reopen the popup with it. Mark-read and delete change the
 * message store and then refresh the new-message indicator. Forward and quick reply start a
 * compose screen or queue a send.
 */
package com.prinono.callfree.modules.msg.popup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.msg.transaction.send.QueuedSmsTransaction;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.util.Logger2;

/**
 * One received message shown in the popup, with the actions taken on it: mark read, delete,
 * forward and quick reply. It travels between the popup and SmsPopupUtilsService as a Bundle.
 */
public class PopupMessage {

    private static final String TAG = "PopupMessage";

    /**
     * Bundle keys shared by the constructor and toBundle; the thread id uses
     * SmsPopupUtilsService's key, so both sides must read and write it under that name.
     */
    private static final String KEY_ID = "com.prinono.callfree.EXTRAS_MESSAGE_ID";
    private static final String KEY_DATE = "com.prinono.callfree.EXTRAS_DATE";
    private static final String KEY_ADDRESS = "com.prinono.callfree.EXTRAS_ADDRESS";
    private static final String KEY_BODY = "com.prinono.callfree.EXTRAS_BODY";
    private static final String KEY_COUNT = "com.prinono.callfree.EXTRAS_UNREAD_COUNT";
    private static final String KEY_TYPE = "com.prinono.callfree.EXTRAS_MESSAGE_TYPE";

    private final Context context;
    private long messageId;
    private long threadId;
    private long date;
    private String address;
    private String body;
    private int unreadCount;
    private int messageType;
    private String contactName;

    public PopupMessage(Context context, Bundle extras) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
        if (extras != null) {
            // Missing ids default to -1, which the actions below treat as absent because they only
            // act on values above zero.
            messageId = extras.getLong(KEY_ID, -1);
            threadId = extras.getLong(SmsPopupUtilsService.EXTRAS_THREAD_ID, -1);
            date = extras.getLong(KEY_DATE, 0);
            address = extras.getString(KEY_ADDRESS);
            body = extras.getString(KEY_BODY);
            unreadCount = extras.getInt(KEY_COUNT, 0);
            messageType = extras.getInt(KEY_TYPE, 0);
        } else {
            // Without extras only the ids are set; the strings stay null and date, count and type
            // stay 0, which load and the getters handle.
            messageId = -1;
            threadId = -1;
        }
    }

    public PopupMessage(Context context, long messageId, long threadId, long date, String address,
                        String body, int unreadCount, int messageType) {
        this.context = context.getApplicationContext();
        this.messageId = messageId;
        this.threadId = threadId;
        this.date = date;
        this.address = address;
        this.body = body;
        this.unreadCount = unreadCount;
        this.messageType = messageType;
    }

    /**
     * Fills what the bundle lacked from the store (body, address, thread, date) and looks up the
     * sender's name.
     */
    public void load() {
        // The store is read only when there is an id and the body or the address is missing; a
        // complete bundle costs no query.
        if (messageId > 0 && (body == null || address == null)) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(getMessageUri(),
                        new String[]{SmsContract.THREAD_ID, SmsContract.ADDRESS, SmsContract.BODY, SmsContract.DATE},
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    // The thread id is always taken from the store, replacing the bundle's value.
                    // Address, body and date only fill gaps, and a date counts as missing when it
                    // is 0.
                    threadId = c.getLong(0);
                    if (address == null) {
                        address = c.getString(1);
                    }
                    if (body == null) {
                        body = c.getString(2);
                    }
                    if (date == 0) {
                        date = c.getLong(3);
                    }
                }
            } catch (RuntimeException e) {
                // A failed query is logged and the object keeps whatever the bundle gave.
                Logger2.logError(TAG, "load " + messageId, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // The name is looked up on every load, even when no query was needed.
        contactName = ContactInfo.get(address, true).getName();
    }

    private Uri getMessageUri() {
        return ContentUris.withAppendedId(SmsContract.CONTENT_URI, messageId);
    }

    public long getMessageId() {
        return messageId;
    }

    public long getThreadId() {
        return threadId;
    }

    public long getDate() {
        return date;
    }

    public String getAddress() {
        // Null address and body read back as empty strings, so getters never return null; toBundle
        // still writes the raw values.
        return address == null ? "" : address;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /** The sender's contact name, or the address when there is none (load() looks it up). */
    public String getContactName() {
        // An empty or missing name, for example before load has run, falls back to the address,
        // which may itself be empty.
        if (TextUtils.isEmpty(contactName)) {
            return getAddress();
        }
        return contactName;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putLong(KEY_ID, messageId);
        b.putLong(SmsPopupUtilsService.EXTRAS_THREAD_ID, threadId);
        b.putLong(KEY_DATE, date);
        b.putString(KEY_ADDRESS, address);
        b.putString(KEY_BODY, body);
        b.putInt(KEY_COUNT, unreadCount);
        b.putInt(KEY_TYPE, messageType);
        return b;
    }

    /** Opens (or adds a page to) the popup for this message. */
    public Intent getIntent() {
        Intent intent = new Intent(context, SmsPopupActivity.class);
        // NEW_TASK is needed because the application context starts it. SINGLE_TOP lets a popup
        // already on top receive the intent instead of stacking another. NO_USER_ACTION keeps the
        // current activity from treating the launch as the user leaving.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtras(toBundle());
        return intent;
    }

    private void markRead(String selection, String[] args) {
        // READ and SEEN are both set to 1 in one update covering every row that matches the
        // selection.
        ContentValues values = new ContentValues(2);
        values.put(SmsContract.READ, 1);
        values.put(SmsContract.SEEN, 1);
        try {
            context.getContentResolver().update(SmsContract.CONTENT_URI, values, selection, args);
        } catch (RuntimeException e) {
            // A failed update is only logged; the indicator refresh below runs either way.
            Logger2.logError(TAG, "mark read", e);
        }
        MessagingNotification.blockingUpdateNewMessageIndicator(context, -2L, false);
    }

    /** Marks every message of the thread read and seen. */
    public void markThreadRead() {
        // Without a known thread it falls back to this message alone; with neither id, nothing
        // changes and the indicator is not refreshed.
        if (threadId > 0) {
            markRead(SmsContract.THREAD_ID + "=?", new String[]{String.valueOf(threadId)});
        } else {
            markMessageRead();
        }
    }

    /** Marks this message read and seen. */
    public void markMessageRead() {
        if (messageId > 0) {
            markRead(SmsContract._ID + "=?", new String[]{String.valueOf(messageId)});
        }
    }

    /** Deletes this message from the store. */
    public void delete() {
        // An id of 0 or -1 makes delete a no-op, and the indicator is then not refreshed.
        if (messageId <= 0) {
            return;
        }
        try {
            context.getContentResolver().delete(getMessageUri(), null, null);
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "delete " + messageId, e);
        }
        MessagingNotification.blockingUpdateNewMessageIndicator(context, -2L, false);
    }

    /** Opens a new message with this text, for the user to pick recipients. */
    public void forward() {
        // Thread id 0 opens a conversation with no recipient; the extras pass the body and the
        // forward and exit-on-send flags.
        Intent intent = ComposeMessageActivity.createIntent(context, 0L);
        // Required because the start comes from the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        intent.putExtra("sms_body", getBody());
        context.startActivity(intent);
    }

    /** Queues text to this message's sender, in its thread. */
    public void sendQuickReply(String text) {
        // Empty text or an unknown sender sends nothing and tells the caller nothing.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(address)) {
            return;
        }
        try {
            // A thread id of 0 or below is passed as -1. A CallLogException from queuing is only
            // logged, so the caller cannot tell that the reply failed.
            new QueuedSmsTransaction(context, new String[]{address}, text, threadId > 0 ? threadId : -1, 0)
                    .send(threadId);
        } catch (CallLogException e) {
            Logger2.logError(TAG, "quick reply failed", e);
        }
    }
}
