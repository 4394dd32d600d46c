/*
 * Creates and opens one shared SQLite database for call log and message storage. onCreate builds
 * four tables, an index on messages by thread and date, and three triggers. The triggers recompute
 * a thread's summary whenever its messages change, so the providers never update thread rows for
 * message writes themselves.
 */
package com.prinono.callfree.dao.providers.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database: the call log table behind LocalDbProvider and the message tables
 * (sms, threads, canonical_addresses) behind MessageProvider (content://tf_sms, content://tf_mmssms).
 */
public class LocalDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "callfree_local.db";
    static final int DATABASE_VERSION = 1;

    public static final String TABLE_CALLLOG = "calllog";
    public static final String TABLE_SMS = "sms";
    public static final String TABLE_THREADS = "threads";
    public static final String TABLE_ADDRESSES = "canonical_addresses";

    /**
     * One helper per process, so both providers share one open connection.
     */
    private static LocalDatabaseHelper instance;

    /**
     * Synchronized so concurrent first calls cannot build two helpers. The application context is
     * kept so the singleton does not hold on to a caller's Activity.
     */
    public static synchronized LocalDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocalDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocalDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CALLLOG + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT,"
                + "out TEXT,"
                + "type INTEGER,"
                + "date INTEGER,"
                + "date_start INTEGER,"
                + "duration INTEGER,"
                + "lookup_uri TEXT,"
                + "name TEXT,"
                + "reserve1 TEXT,"
                + "reserve2 TEXT,"
                + "reserve3 TEXT)");

        // Column order follows SmsUris.SMS_PROJECTION; sms_type is 0 SMS, 1 IM, 2 notice.
        db.execSQL("CREATE TABLE " + TABLE_SMS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sys_id INTEGER DEFAULT -1,"
                + "thread_id INTEGER,"
                + "address TEXT,"
                + "person INTEGER,"
                + "date INTEGER,"
                + "date_sent INTEGER DEFAULT 0,"
                + "protocol INTEGER,"
                + "read INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT -1,"
                + "type INTEGER,"
                + "reply_path_present INTEGER,"
                + "subject TEXT,"
                + "body TEXT,"
                + "service_center TEXT,"
                + "locked INTEGER DEFAULT 0,"
                + "sub_id TEXT,"
                + "error_code INTEGER DEFAULT 0,"
                + "creator TEXT,"
                + "seen INTEGER DEFAULT 0,"
                + "sms_type INTEGER DEFAULT 0,"
                + "sms_sub_type INTEGER DEFAULT 0)");
        // Serves the per-thread lookups in the triggers and the conversation queries ordered by
        // date.
        db.execSQL("CREATE INDEX sms_thread_index ON " + TABLE_SMS + " (thread_id, date)");

        // Thread rows are created by MessageProvider.getOrCreateThreadId and then maintained by
        // the triggers; recipient_ids holds sorted, space-separated address ids.
        db.execSQL("CREATE TABLE " + TABLE_THREADS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sys_id INTEGER DEFAULT -1,"
                + "date INTEGER DEFAULT 0,"
                + "message_count INTEGER DEFAULT 0,"
                + "recipient_ids TEXT,"
                + "snippet TEXT,"
                + "snippet_cs INTEGER DEFAULT 0,"
                + "read INTEGER DEFAULT 1,"
                + "type INTEGER DEFAULT 0,"
                + "error INTEGER DEFAULT 0,"
                + "has_attachment INTEGER DEFAULT 0)");

        // Each distinct recipient address gets an id here; threads refer to these ids.
        db.execSQL("CREATE TABLE " + TABLE_ADDRESSES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "address TEXT)");

        // A thread's date, snippet, count, read and error state follow its messages (drafts, type
        // 3, are not counted); a thread left without messages is removed.
        String refresh = "UPDATE " + TABLE_THREADS + " SET"
                + " date = COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date),"
                + " message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type != 3),"
                + " snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC, _id DESC LIMIT 1),"
                + " read = (CASE WHEN EXISTS (SELECT 1 FROM sms WHERE thread_id = threads._id AND read = 0 AND type = 1) THEN 0 ELSE 1 END),"
                + " error = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND type = 5)";
        // Example: an unread inbox message (type 1, read 0) inserted into thread 5 raises its
        // count by one, sets its snippet to the newest body and marks the thread unread. Snippet
        // and date take drafts into account, even though the count skips them.
        db.execSQL("CREATE TRIGGER sms_insert_thread AFTER INSERT ON sms BEGIN "
                + refresh + " WHERE _id = NEW.thread_id; END");
        // Refreshes both the old and the new thread, so moving a message by changing its thread_id
        // updates both summaries; when thread_id is unchanged the one row is refreshed.
        db.execSQL("CREATE TRIGGER sms_update_thread AFTER UPDATE ON sms BEGIN "
                + refresh + " WHERE _id = NEW.thread_id OR _id = OLD.thread_id; END");
        // The refresh runs first, and COALESCE keeps the old date when no message remains. The
        // thread row is then dropped if no message is left; drafts count as messages here, so a
        // thread holding only a draft survives.
        db.execSQL("CREATE TRIGGER sms_delete_thread AFTER DELETE ON sms BEGIN "
                + refresh + " WHERE _id = OLD.thread_id; "
                + "DELETE FROM threads WHERE _id = OLD.thread_id"
                + " AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = OLD.thread_id); END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
