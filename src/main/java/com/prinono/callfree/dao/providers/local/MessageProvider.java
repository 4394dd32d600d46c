/*
 * Implements the message store on the shared database. Query, insert, update and delete first
 * match the uri. They then either narrow the sms table by folder and id, or switch on the mmssms
 * route. Inserts fill in defaults and attach the message to a thread found or created from its
 * address by getOrCreateThreadId, which resolves addresses through getAddressId. Every returned
 * cursor watches the tf_mmssms root, and every successful write notifies that root, so any change
 * refreshes all open cursors.
 */
package com.prinono.callfree.dao.providers.local;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's own message store, shaped like the platform's SMS provider:
 * <ul>
 * <li>content://tf_sms[/inbox|sent|draft|outbox|failed|queued][/{id}]: message rows (table sms).</li>
 * <li>content://tf_mmssms/conversations: thread rows; conversations/{id}: the thread's messages
 * (drafts left out) with a transport_type column; conversations/obsolete (delete): threads without
 * messages.</li>
 * <li>content://tf_mmssms/threadID?recipient=..: gets or creates a thread ("create=false" only looks it
 * up); canonical-address/{id}, canonical-addresses: recipient addresses.</li>
 * <li>content://tf_mmssms/undelivered, locked[/{thread}], draft, search?pattern=, searchSuggest?pattern=.</li>
 * </ul>
 * Threads follow their messages through the triggers in LocalDatabaseHelper.
 */
public class MessageProvider extends ContentProvider {

    private static final String SMS = LocalContract.SMS_AUTHORITY;
    private static final String MMSSMS = LocalContract.MMSSMS_AUTHORITY;

    private static final int SMS_ALL = 0;
    private static final int SMS_ID = 1;
    // Folder codes equal the message type: inbox 1 ... queued 6; +10 for a single row.
    private static final int SMS_FOLDER = 100;
    private static final int SMS_FOLDER_ID = 110;
    private static final int CONVERSATIONS = 200;
    private static final int CONVERSATION_ID = 201;
    private static final int OBSOLETE = 202;
    private static final int THREAD_ID = 203;
    private static final int ADDRESS_ID = 204;
    private static final int ADDRESSES = 205;
    private static final int UNDELIVERED = 206;
    private static final int LOCKED = 207;
    private static final int LOCKED_ID = 208;
    private static final int DRAFT = 209;
    private static final int SEARCH = 210;
    private static final int SEARCH_SUGGEST = 211;

    /**
     * The index equals the message type, so FOLDERS[3] is draft; index 0 is unused.
     */
    private static final String[] FOLDERS = {null, "inbox", "sent", "draft", "outbox", "failed", "queued"};
    /**
     * Used as a table so that conversation, undelivered and search results carry a constant
     * transport_type of sms.
     */
    private static final String MESSAGES_VIEW = "(SELECT 'sms' AS transport_type, * FROM sms)";

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(SMS, null, SMS_ALL);
        matcher.addURI(SMS, "#", SMS_ID);
        // Registers six folders, types 1 to 6, each with a single-row form.
        for (int type = 1; type < FOLDERS.length; type++) {
            matcher.addURI(SMS, FOLDERS[type], SMS_FOLDER + type);
            matcher.addURI(SMS, FOLDERS[type] + "/#", SMS_FOLDER_ID + type);
        }
        matcher.addURI(MMSSMS, "conversations", CONVERSATIONS);
        matcher.addURI(MMSSMS, "conversations/obsolete", OBSOLETE);
        matcher.addURI(MMSSMS, "conversations/#", CONVERSATION_ID);
        matcher.addURI(MMSSMS, "threadID", THREAD_ID);
        matcher.addURI(MMSSMS, "canonical-address/#", ADDRESS_ID);
        matcher.addURI(MMSSMS, "canonical-addresses", ADDRESSES);
        matcher.addURI(MMSSMS, "undelivered", UNDELIVERED);
        matcher.addURI(MMSSMS, "locked", LOCKED);
        matcher.addURI(MMSSMS, "locked/#", LOCKED_ID);
        matcher.addURI(MMSSMS, "draft", DRAFT);
        matcher.addURI(MMSSMS, "search", SEARCH);
        matcher.addURI(MMSSMS, "searchSuggest", SEARCH_SUGGEST);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return LocalDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    /** Folder type of a tf_sms uri, 0 when it names no folder. */
    private static int folderOf(int match) {
        // The two ranges, 101 to 106 and 111 to 116, never overlap; e.g. 103 gives 3 and 114 gives
        // 4.
        if (match > SMS_FOLDER && match < SMS_FOLDER + FOLDERS.length) {
            return match - SMS_FOLDER;
        }
        if (match > SMS_FOLDER_ID && match < SMS_FOLDER_ID + FOLDERS.length) {
            return match - SMS_FOLDER_ID;
        }
        return 0;
    }

    private static boolean isSmsRow(int match) {
        // Row uris are tf_sms/{id} and {folder}/{id}.
        return match == SMS_ID || (match > SMS_FOLDER_ID && match < SMS_FOLDER_ID + FOLDERS.length);
    }

    private static boolean isSms(int match) {
        // True for every tf_sms uri: the root, a folder or a single row.
        return match == SMS_ALL || isSmsRow(match) || folderOf(match) > 0;
    }

    /** Selection and arguments narrowed to what a tf_sms uri names. */
    private static String smsWhere(Uri uri, int match, String selection, List<String> args) {
        int folder = folderOf(match);
        if (folder > 0) {
            // The type comes from the match code, not from the caller, so it is written into the
            // clause instead of being bound.
            selection = DatabaseUtils.concatenateWhere("type = " + folder, selection);
        }
        if (isSmsRow(match)) {
            selection = DatabaseUtils.concatenateWhere("_id = ?", selection);
            // Inserted at index 0 because concatenateWhere puts _id = ? first. E.g. sent/7 with
            // selection read = ? and args [0] gives (_id = ?) AND ((type = 2) AND (read = ?)) with
            // [7, 0].
            args.add(0, uri.getLastPathSegment());
        }
        return selection;
    }

    /**
     * A mutable copy, so routes can prepend arguments taken from the uri; null becomes an empty
     * list.
     */
    private static List<String> argList(String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args;
    }

    private static String[] toArray(List<String> args) {
        // An empty list becomes null, which SQLiteDatabase accepts when the clause has no
        // placeholders.
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        List<String> args = argList(selectionArgs);
        SQLiteDatabase db = db();
        Cursor cursor;
        if (isSms(match)) {
            String where = smsWhere(uri, match, selection, args);
            cursor = db.query(LocalDatabaseHelper.TABLE_SMS, projection, where, toArray(args), null, null,
                    sortOrder == null ? "date DESC" : sortOrder);
        } else {
            switch (match) {
                case CONVERSATIONS:
                    // Thread rows are read as stored; the caller's arguments pass unchanged, since
                    // nothing is prepended.
                    cursor = db.query(LocalDatabaseHelper.TABLE_THREADS, projection, selection, selectionArgs,
                            null, null, sortOrder == null ? "date DESC" : sortOrder);
                    break;
                case CONVERSATION_ID:
                    // The thread id goes first, filling the clause's first placeholder. Drafts
                    // (type 3) are never listed, and the oldest message comes first by default.
                    args.add(0, uri.getLastPathSegment());
                    cursor = db.query(MESSAGES_VIEW, projection,
                            DatabaseUtils.concatenateWhere("thread_id = ? AND type != 3", selection),
                            toArray(args), null, null, sortOrder == null ? "date ASC" : sortOrder);
                    break;
                case THREAD_ID:
                    cursor = queryThreadId(uri);
                    break;
                case ADDRESS_ID:
                    // Always returns _id and address; the caller's projection, selection and order
                    // are ignored.
                    cursor = db.query(LocalDatabaseHelper.TABLE_ADDRESSES, new String[]{"_id", "address"},
                            "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
                    break;
                case ADDRESSES:
                    cursor = db.query(LocalDatabaseHelper.TABLE_ADDRESSES, projection, selection, selectionArgs,
                            null, null, sortOrder);
                    break;
                case UNDELIVERED:
                    // Outbox, failed and queued messages (types 4 to 6) across all threads.
                    cursor = db.query(MESSAGES_VIEW, projection,
                            DatabaseUtils.concatenateWhere("type IN (4, 5, 6)", selection), selectionArgs,
                            null, null, sortOrder == null ? "date DESC" : sortOrder);
                    break;
                case LOCKED:
                case LOCKED_ID:
                    String lockedWhere = "locked = 1";
                    String[] lockedArgs = null;
                    if (match == LOCKED_ID) {
                        lockedWhere += " AND thread_id = ?";
                        lockedArgs = new String[]{uri.getLastPathSegment()};
                    }
                    // At most one row, so an empty cursor means nothing is locked.
                    cursor = db.query(LocalDatabaseHelper.TABLE_SMS, new String[]{"_id"}, lockedWhere, lockedArgs,
                            null, null, null, "1");
                    break;
                case DRAFT:
                    // The caller's projection is replaced by _id and thread_id.
                    cursor = db.query(LocalDatabaseHelper.TABLE_SMS, new String[]{"_id", "thread_id"},
                            DatabaseUtils.concatenateWhere("type = 3", selection), selectionArgs,
                            null, null, sortOrder);
                    break;
                case SEARCH:
                    // Matches message bodies containing the pattern, drafts excluded; results are
                    // grouped by thread, newest first within each.
                    cursor = db.query(MESSAGES_VIEW, projection,
                            "body LIKE ? AND type != 3", new String[]{likeArg(uri)}, null, null,
                            "thread_id ASC, date DESC");
                    break;
                case SEARCH_SUGGEST:
                    // Up to 50 matching bodies, returned as snippet and sorted by that text.
                    cursor = db.query(LocalDatabaseHelper.TABLE_SMS, new String[]{"_id", "body AS snippet"},
                            "body LIKE ? AND type != 3", new String[]{likeArg(uri)}, null, null,
                            "snippet", "50");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Every cursor observes the tf_mmssms root, which notifyChange always signals, so any
        // write here refreshes it.
        cursor.setNotificationUri(getContext().getContentResolver(), LocalContract.MMSSMS_URI);
        return cursor;
    }

    private static String likeArg(Uri uri) {
        String pattern = uri.getQueryParameter("pattern");
        // Example: pattern hi gives %hi%; a missing pattern gives %%, which matches every non-null
        // body. Any % or _ inside the pattern also acts as a wildcard.
        return "%" + (pattern == null ? "" : pattern) + "%";
    }

    private Cursor queryThreadId(Uri uri) {
        List<String> recipients = uri.getQueryParameters("recipient");
        // Creation is the default; only create=false turns it off.
        boolean create = !"false".equals(uri.getQueryParameter("create"));
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        long threadId = getOrCreateThreadId(recipients, create);
        // A thread that is neither found nor created yields an empty cursor rather than a row.
        if (threadId > 0) {
            cursor.addRow(new Object[]{threadId});
        }
        return cursor;
    }

    /**
     * The thread whose recipient ids are exactly those of the addresses; with create, missing
     * addresses and the thread are added. Returns -1 when none is found or made.
     */
    synchronized long getOrCreateThreadId(List<String> recipients, boolean create) {
        if (recipients == null || recipients.isEmpty()) {
            return -1;
        }
        // TreeSet sorts the ids and removes duplicates, so the same recipients in any order give
        // one key; e.g. ids 7, 3, 7 give "3 7".
        TreeSet<Long> ids = new TreeSet<>();
        for (String address : recipients) {
            long id = getAddressId(address, create);
            if (id < 0) {
                // One unknown address without create, or a failed address insert, gives no thread.
                return -1;
            }
            ids.add(id);
        }
        String recipientIds = TextUtils.join(" ", ids);
        SQLiteDatabase db = db();
        Cursor cursor = db.query(LocalDatabaseHelper.TABLE_THREADS, new String[]{"_id"}, "recipient_ids = ?",
                new String[]{recipientIds}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // This is an exact match on the whole id string, so a thread for "3 7" never
                // matches a request for 3 alone.
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        // The new thread's date is now; message_count and snippet keep their defaults until the
        // triggers run on its first message. insert returns -1 on failure.
        return db.insert(LocalDatabaseHelper.TABLE_THREADS, null, values);
    }

    /** Phone numbers match loosely (PhoneNumberUtils.compare), anything else exactly. */
    private long getAddressId(String address, boolean create) {
        if (address == null) {
            // A null address is treated as the empty address.
            address = "";
        }
        SQLiteDatabase db = db();
        // Every known address is read and compared in turn, because PhoneNumberUtils.compare runs
        // in Java, not in the query.
        Cursor cursor = db.query(LocalDatabaseHelper.TABLE_ADDRESSES, new String[]{"_id", "address"},
                null, null, null, null, null);
        try {
            // Anything containing @ is compared only exactly, so email-like addresses never match
            // a phone number.
            boolean isPhone = !address.contains("@") && PhoneNumberUtils.isWellFormedSmsAddress(address);
            while (cursor.moveToNext()) {
                String known = cursor.getString(1);
                if (address.equals(known) || (isPhone && known != null && !known.contains("@")
                        && PhoneNumberUtils.compare(address, known))) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            cursor.close();
        }
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        // Stored as given, so later loose matches return the id of this first spelling.
        return db.insert(LocalDatabaseHelper.TABLE_ADDRESSES, null, values);
    }

    @Override
    public String getType(Uri uri) {
        int match = matcher.match(uri);
        if (isSmsRow(match)) {
            return "vnd.android.cursor.item/sms";
        } else if (isSms(match)) {
            return "vnd.android.cursor.dir/sms";
        } else if (match == CONVERSATION_ID) {
            return "vnd.android-dir/mms-sms";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = matcher.match(uri);
        // Inserts go only to the tf_sms root or a folder; a row uri or any mmssms uri throws.
        if (match != SMS_ALL && (folderOf(match) == 0 || isSmsRow(match))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Works on a copy, so the caller's ContentValues are not changed.
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        int type = folderOf(match);
        // A folder uri overrides any type in the values; e.g. inserting into tf_sms/sent stores
        // type 2. The root defaults to type 1, inbox.
        if (type > 0) {
            values.put("type", type);
        } else if (values.getAsInteger("type") == null) {
            values.put("type", 1);
        }
        type = values.getAsInteger("type");
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Long threadId = values.getAsLong("thread_id");
        // A missing or non-positive thread_id lets the address pick the thread, creating the
        // thread and the address when they are new.
        if (threadId == null || threadId <= 0) {
            List<String> recipients = new ArrayList<>();
            recipients.add(values.getAsString("address"));
            values.put("thread_id", getOrCreateThreadId(recipients, true));
        }
        // Incoming rows start unread and unseen, everything else read and seen.
        int readDefault = type == 1 ? 0 : 1;
        if (!values.containsKey("read")) {
            values.put("read", readDefault);
        }
        if (!values.containsKey("seen")) {
            values.put("seen", readDefault);
        }
        // The insert trigger then refreshes the thread's summary.
        long rowId = db().insert(LocalDatabaseHelper.TABLE_SMS, null, values);
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(LocalContract.SMS_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        List<String> args = argList(selectionArgs);
        SQLiteDatabase db = db();
        int count;
        if (isSms(match)) {
            String where = smsWhere(uri, match, selection, args);
            count = db.delete(LocalDatabaseHelper.TABLE_SMS, where, toArray(args));
        } else {
            switch (match) {
                case CONVERSATIONS:
                    // Deletes matching messages in every thread (a null selection deletes all),
                    // then removes threads left without messages; the count adds both.
                    count = db.delete(LocalDatabaseHelper.TABLE_SMS, selection, selectionArgs);
                    // Also removes threads created through threadID that never got a message,
                    // which the delete trigger never sees.
                    count += deleteObsoleteThreads(db);
                    break;
                case CONVERSATION_ID:
                    args.add(0, uri.getLastPathSegment());
                    // Deletes the thread's messages; the delete trigger drops the thread row once
                    // none remain.
                    count = db.delete(LocalDatabaseHelper.TABLE_SMS,
                            DatabaseUtils.concatenateWhere("thread_id = ?", selection), toArray(args));
                    break;
                case OBSOLETE:
                    count = deleteObsoleteThreads(db);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot delete " + uri);
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int deleteObsoleteThreads(SQLiteDatabase db) {
        // The IS NOT NULL filter is needed: with a NULL in the subquery, NOT IN would match no
        // thread at all.
        return db.delete(LocalDatabaseHelper.TABLE_THREADS,
                "_id NOT IN (SELECT DISTINCT thread_id FROM sms WHERE thread_id IS NOT NULL)", null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = matcher.match(uri);
        List<String> args = argList(selectionArgs);
        SQLiteDatabase db = db();
        int count;
        if (isSms(match)) {
            String where = smsWhere(uri, match, selection, args);
            count = db.update(LocalDatabaseHelper.TABLE_SMS, values, where, toArray(args));
        } else if (match == CONVERSATION_ID) {
            args.add(0, uri.getLastPathSegment());
            // Applies the values to every message in the thread. E.g. read = 1 marks the whole
            // conversation read, and the update trigger then sets the thread's read flag.
            count = db.update(LocalDatabaseHelper.TABLE_SMS, values,
                    DatabaseUtils.concatenateWhere("thread_id = ?", selection), toArray(args));
        } else if (match == ADDRESS_ID) {
            // The only route that changes an address; the caller's selection is ignored.
            count = db.update(LocalDatabaseHelper.TABLE_ADDRESSES, values, "_id = ?",
                    new String[]{uri.getLastPathSegment()});
        } else {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        // Observers of either authority's root see the change, as well as observers of the exact
        // uri.
        resolver.notifyChange(LocalContract.MMSSMS_URI, null);
        resolver.notifyChange(Uri.parse("content://" + SMS + "/"), null);
    }
}
