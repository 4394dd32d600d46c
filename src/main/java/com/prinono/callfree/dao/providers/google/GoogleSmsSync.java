/*
 * Serves as both ends of a sync against the platform SMS provider. queryValues and queryCursor
 * read system rows, while handleResult, setQueryHandler and startSync push local messages outward.
 * handleResult must run before startSync, because it fills conditionAction and selection from the
 * request bundle. setQueryHandler must supply the local source that startSync reads in date order.
 * Each copied row gets its new system id written back, so later syncs do not copy it again.
 */
package com.prinono.callfree.dao.providers.google;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;

import com.prinono.callfree.dao.providers.RecipientResolver;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.dao.providers.SyncProvider;
import com.prinono.callfree.dao.providers.local.SmsUris;
import com.prinono.callfree.util.CallUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform SMS store (content://sms) as the other side of MessageSyncProvider. As the query
 * handler (action 1001) it hands over the system rows; as the destination (action 1002) it copies
 * the app's own rows that have no system copy (sys_id < 0) into the system store and records the
 * new system id on the app row. Writing there is allowed to the default SMS app only.
 */
public class GoogleSmsSync extends SyncProvider implements SyncProvider.QueryHandler {

    /**
     * Every column read from the system store for type 4, _id included.
     */
    private static final String[] SMS_COLUMNS = {"_id", "address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body",
            "service_center", "locked", "error_code", "seen"};
    /**
     * Same as SMS_COLUMNS without _id, so the system store assigns its own id on insert.
     */
    private static final String[] COPIED_COLUMNS = {"address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "body",
            "service_center", "locked", "error_code", "seen"};

    /**
     * Local message source; startSync dereferences it without a null check, so setQueryHandler
     * must have run first.
     */
    private QueryHandler queryProvider;
    private String selection;
    // Bit 2 enables copying, as in MessageSyncProvider.
    private int conditionAction = 0;

    public GoogleSmsSync(Context context) {
        super(context);
    }

    /**
     * A column missing from the cursor, or null in this row, is left out entirely rather than
     * stored as null. Integers go in as Long; every other type is read with getString.
     */
    private static ContentValues cursorToValues(Cursor cursor, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
                values.put(column, cursor.getLong(index));
            } else {
                values.put(column, cursor.getString(index));
            }
        }
        return values;
    }

    @Override
    public List<ContentValues> queryValues(int collectionType, String where, String[] selectionArgs, String orderBy) {
        String[] columns;
        switch (collectionType) {
            case 1:
                // Type 1 reads only the ids and addresses of every system message; the caller's
                // filter and order are dropped.
                columns = new String[]{"_id", "address"};
                where = null;
                selectionArgs = null;
                orderBy = null;
                break;
            case 4:
                columns = SMS_COLUMNS;
                break;
            default:
                // Types other than 1 and 4 get null, the same result as an empty or failed query.
                return null;
        }
        // Stays null until the first row arrives, so no rows and a failed query both return null
        // rather than an empty list.
        List<ContentValues> list = null;
        Cursor cursor = SmsProviderHelper.query(context, context.getContentResolver(),
                Telephony.Sms.CONTENT_URI, columns, where, selectionArgs, orderBy);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(cursorToValues(cursor, columns));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /** Type 8 reads the system MMS rows, type 4 the SMS rows. */
    @Override
    public Cursor queryCursor(int collectionType, String[] projection, String where, String[] selectionArgs, String orderBy) {
        Uri uri;
        if (collectionType == 8) {
            uri = Telephony.Mms.CONTENT_URI;
        } else if (collectionType == 4) {
            uri = Telephony.Sms.CONTENT_URI;
        } else {
            return null;
        }
        return SmsProviderHelper.query(context, context.getContentResolver(), uri, projection, where,
                selectionArgs, orderBy);
    }

    @Override
    public String getAddress(int addressType, String recipientId) {
        // Only address type 0 is resolved; the first of the id's addresses is returned and any
        // others are dropped.
        if (addressType == 0) {
            List<String> addresses = RecipientResolver.resolveAddressesByProviderId(context, recipientId);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        }
        return null;
    }

    @Override
    protected boolean clearConditions() {
        selection = null;
        return true;
    }

    /** True when this app may write the system store (it is the default SMS app). */
    @Override
    protected boolean isSyncAllowed() {
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    @Override
    protected void handleResult(Bundle data) {
        // A missing key reads as 0, which leaves copying off.
        conditionAction = data.getInt("condition_action");
        // Only numeric thread ids are kept, as in MessageSyncProvider.
        List<String> threads = new ArrayList<>();
        for (String thread : CallUtils.splitColonList(data.getString("condition_thread"))) {
            // isDigitsOnly returns true for an empty string, hence the second check.
            if (TextUtils.isDigitsOnly(thread) && !thread.isEmpty()) {
                threads.add(thread);
            }
        }
        // Example: entries 12, abc and 7 give thread_id IN (12,7). With no numeric entry the
        // filter is null, so every thread is copied.
        selection = threads.isEmpty() ? null : "thread_id IN (" + TextUtils.join(",", threads) + ")";
    }

    @Override
    protected void setQueryHandler(QueryHandler queryHandler) {
        this.queryProvider = queryHandler;
    }

    @Override
    protected void startSync() {
        // Example: condition_action 3 has bit 2 set and copies; 1 or 0 returns at once.
        if ((conditionAction & 2) != 2) {
            return;
        }
        // Date order means messages reach the system store oldest first.
        List<ContentValues> rows = queryProvider.queryValues(4, selection, null, " date ASC");
        if (rows == null) {
            return;
        }
        List<ContentValues> pending = new ArrayList<>();
        for (ContentValues row : rows) {
            Long sysId = row.getAsLong("sys_id");
            // A missing or negative sys_id marks a row with no system copy; the local schema
            // starts sys_id at -1.
            if (sysId == null || sysId < 0) {
                pending.add(row);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        int processed = 0;
        for (ContentValues row : pending) {
            ContentValues copy = new ContentValues();
            for (String column : COPIED_COLUMNS) {
                if (row.containsKey(column)) {
                    // Values pass as strings, whatever their type in the local row.
                    copy.put(column, row.getAsString(column));
                }
            }
            // A null result leaves the row's sys_id unchanged, so a later sync tries that row
            // again.
            Uri inserted = SmsProviderHelper.insert(context, resolver, Telephony.Sms.CONTENT_URI, copy);
            if (inserted != null) {
                ContentValues link = new ContentValues();
                link.put("sys_id", Long.parseLong(inserted.getLastPathSegment()));
                // Records the system id on the local row matched by its _id, so the next sync
                // skips that row.
                SmsProviderHelper.update(context, resolver, SmsUris.SMS_URI, link, "_id = ?",
                        new String[]{row.getAsString("_id")});
            }
            // Progress counts every pending row, including rows whose insert failed; e.g. with 3
            // pending rows the processed count runs 1, 2, 3 against a total of 3.
            sendSyncProgress(pending.size(), ++processed);
        }
    }
}
