/*
 * Builds one conversation row either from the current position of a message cursor, using the
 * columns named by MessageCursorAdapter.ColumnIndices, or in code for previews. Both constructors
 * end in fillDerived, which derives the row's remaining fields. It turns the folder (boxId) into a
 * MessageStatus, formats the timestamp, and picks the sender key and label: the user's own number
 * for outgoing rows, or the address and its contact name for incoming ones. The status column is
 * mapped separately into DeliveryStatus. The list then keeps selection, date-header and
 * cached-text state through the setters.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.msglist.MessageCursorAdapter;

import java.util.regex.Pattern;

/**
 * One message row of a conversation, read from a message cursor (the MessageCursorAdapter
 * column layout), with the per-row state the list keeps: selection, date header and the cached
 * formatted text.
 */
public class MessageItem {

    public enum DeliveryStatus {
        NONE, INFO, FAILED, PENDING, RECEIVED
    }

    public enum MessageStatus {
        NONE, PENDING, COMPLETE, FAILED
    }

    /** Platform status values of the status column. */
    private static final int STATUS_NONE = -1;
    /**
     * These are thresholds, not exact codes: in the constructor, values from 32 up to 63 count as
     * pending and 64 or more count as failed.
     */
    private static final int STATUS_PENDING = 32;
    private static final int STATUS_FAILED = 64;

    protected final Context context;
    public String transportType;
    /** The transport type too ("sms"); kept under this name for the action state. */
    public String type;
    public long id;
    public int position;
    /** Folder: SmsContract.MESSAGE_TYPE_*. */
    public int boxId;
    public Uri uri;
    public String address;
    public String body;
    public long date;
    /** date formatted for display. */
    public String timestamp;
    public boolean locked;
    public int errorCode;
    /** sms_type: 0 text, 1 in-app, 2 notice. */
    public int smsType;
    /** sms_sub_type of a notice (203, 204, 206, 207, 208). */
    public int msgType;
    public DeliveryStatus deliveryStatus = DeliveryStatus.NONE;
    public MessageStatus status = MessageStatus.NONE;
    public boolean reportRequested;
    public String senderKey;
    public String senderLabel;
    public Pattern highlightPattern;
    public String contentType = "text/plain";
    public boolean showDate;

    private boolean selected;
    private boolean selectable;
    /**
     * Formatted body kept by the list; null means it must be built again, which setBody forces.
     */
    private CharSequence cachedText;

    /**
     * Reads the row the cursor currently points at, so the caller must already have moved it onto
     * a row. A null, closed or out-of-range cursor raises CallLogException instead. The cursor is
     * neither moved nor closed here.
     */
    public MessageItem(Context context, String transportType, Cursor cursor,
                       MessageCursorAdapter.ColumnIndices columns, Pattern highlight) throws CallLogException {
        this.context = context;
        this.transportType = transportType;
        this.type = transportType;
        this.highlightPattern = highlight;
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            throw new CallLogException("No message row to read.");
        }
        position = cursor.getPosition();
        id = cursor.getLong(columns.idIndex);
        // The uri is rebuilt from the id; for example, id 42 gives SmsContract.CONTENT_URI with
        // /42 appended.
        uri = ContentUris.withAppendedId(SmsContract.CONTENT_URI, id);
        address = cursor.getString(columns.addressIndex);
        body = cursor.getString(columns.bodyIndex);
        date = cursor.getLong(columns.dateIndex);
        boxId = cursor.getInt(columns.typeIndex);
        locked = cursor.getInt(columns.lockedIndex) != 0;
        errorCode = cursor.getInt(columns.errorCodeIndex);
        smsType = cursor.getInt(columns.smsTypeIndex);
        msgType = cursor.getInt(columns.smsSubTypeIndex);

        // A null column counts as STATUS_NONE. Traced through: null or -1 gives NONE, 0 gives
        // RECEIVED, 32 gives PENDING and 64 gives FAILED. The failed test must come first, because
        // 64 would also pass the pending test.
        int deliveryState = cursor.isNull(columns.statusIndex) ? STATUS_NONE : cursor.getInt(columns.statusIndex);
        if (deliveryState == STATUS_NONE) {
            deliveryStatus = DeliveryStatus.NONE;
        } else if (deliveryState >= STATUS_FAILED) {
            deliveryStatus = DeliveryStatus.FAILED;
        } else if (deliveryState >= STATUS_PENDING) {
            deliveryStatus = DeliveryStatus.PENDING;
        } else {
            deliveryStatus = DeliveryStatus.RECEIVED;
        }
        // A report counts as requested for any stored status other than -1.
        reportRequested = deliveryStatus != DeliveryStatus.NONE;
        fillDerived();
    }

    /** A message built in code (previews); boxId tells sent (2) from received (1). */
    protected MessageItem(Context context, String transportType, long id, int position, int boxId) {
        this.context = context;
        this.transportType = transportType;
        this.type = transportType;
        this.id = id;
        this.position = position;
        this.boxId = boxId;
        // Address, body and uri stay null and delivery status stays NONE; only the date is filled,
        // with the current time.
        this.date = System.currentTimeMillis();
        fillDerived();
    }

    /**
     * Must run after boxId, date and address are set, because every derived field comes from them.
     * The failed folder is checked first; every folder other than failed, outbox or queued,
     * including sent, received and draft, counts as COMPLETE.
     */
    protected void fillDerived() {
        if (boxId == SmsContract.MESSAGE_TYPE_FAILED) {
            status = MessageStatus.FAILED;
        } else if (boxId == SmsContract.MESSAGE_TYPE_OUTBOX || boxId == SmsContract.MESSAGE_TYPE_QUEUED) {
            status = MessageStatus.PENDING;
        } else {
            status = MessageStatus.COMPLETE;
        }
        // Without a context the timestamp falls back to the raw millisecond value as text.
        timestamp = context != null ? MessageUtils.formatTimestamp(context, date) : String.valueOf(date);
        // Sent, outbox, queued and failed rows are keyed by the user's own number and get no
        // label. Incoming rows look up the contact name, and an empty address leaves their label
        // null.
        if (isSent() || isOutgoing()) {
            senderKey = ownNumber();
            senderLabel = null;
        } else {
            senderKey = address;
            senderLabel = TextUtils.isEmpty(address) ? null : ContactInfo.get(address, false).getName();
        }
    }

    /**
     * Returns null when no user is signed in or the lookup throws, so the senderKey of an own
     * message may be null.
     */
    private static String ownNumber() {
        try {
            CommonUser user = CommonUser.getCurrentUser();
            return user == null ? null : user.getTFPhoneNum();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The folder of the message (SmsContract.MESSAGE_TYPE_*). */
    public int getMessageType() {
        return boxId;
    }

    public boolean isSent() {
        return boxId == SmsContract.MESSAGE_TYPE_SENT;
    }

    /** Still on its way out, or failed: outbox, queued or failed. */
    public boolean isOutgoing() {
        return boxId == SmsContract.MESSAGE_TYPE_OUTBOX || boxId == SmsContract.MESSAGE_TYPE_QUEUED
                || boxId == SmsContract.MESSAGE_TYPE_FAILED;
    }

    public boolean isFailed() {
        return status == MessageStatus.FAILED;
    }

    public boolean isComplete() {
        return status == MessageStatus.COMPLETE;
    }

    /** Texts carry no attachment. */
    public boolean hasAttachment() {
        return false;
    }

    /** The address is not a saved contact. */
    public boolean isUnknownSender() {
        // An empty address counts as unknown without any contact lookup.
        return TextUtils.isEmpty(address) || !ContactInfo.get(address, false).existsInDatabase();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean shouldShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public CharSequence getCachedText() {
        return cachedText;
    }

    public void setCachedText(CharSequence text) {
        cachedText = text;
    }

    /**
     * Clearing the cache makes the next display format the new body.
     */
    public void setBody(String body) {
        this.body = body;
        cachedText = null;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public String toString() {
        return "type: " + type + " box: " + boxId + " uri: " + uri + " address: " + address + " body: " + body;
    }
}
