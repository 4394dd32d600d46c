/*
 * Exposes the call log table as a content provider with a collection uri and a single-row uri.
 * Every operation maps the uri to a where clause and arguments through whereFor and argsFor, then
 * runs on the shared writable database. Any change notifies the collection uri, so every cursor
 * returned refreshes on writes made through either uri form.
 */
package com.prinono.callfree.dao.providers.local;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The app's own call log: BASE_URI/calllog and BASE_URI/calllog/{id} over the "calllog" table.
 */
public class LocalDbProvider extends ContentProvider {

    public static final String AUTHORITY = "com.textfun.text.free.call.localdb";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final int CALLLOG = 1;
    private static final int CALLLOG_ID = 2;
    /**
     * calllog matches the whole table; calllog/# matches one row by numeric id.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, LocalDatabaseHelper.TABLE_CALLLOG, CALLLOG);
        matcher.addURI(AUTHORITY, LocalDatabaseHelper.TABLE_CALLLOG + "/#", CALLLOG_ID);
    }

    /**
     * Single notification target for every cursor and every change, whichever uri form was used.
     */
    private static final Uri CALLLOG_URI = Uri.withAppendedPath(BASE_URI, LocalDatabaseHelper.TABLE_CALLLOG);

    @Override
    public boolean onCreate() {
        // Opening the database waits for the first operation, through db().
        return true;
    }

    private SQLiteDatabase db() {
        // Writable even for queries; the helper caches the open database.
        return LocalDatabaseHelper.getInstance(getContext()).getWritableDatabase();
    }

    /** For calllog/{id} the id is added to the caller's selection as a bound argument. */
    private static String whereFor(Uri uri, String selection) {
        switch (matcher.match(uri)) {
            case CALLLOG:
                return selection;
            case CALLLOG_ID:
                // concatenateWhere puts the id condition first; e.g. calllog/9 with selection type
                // = ? gives (_id = ?) AND (type = ?).
                return DatabaseUtils.concatenateWhere("_id = ?", selection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        if (matcher.match(uri) == CALLLOG_ID) {
            // The id goes first among the arguments to fill the first placeholder in whereFor's
            // clause; e.g. calllog/9 with args [1] gives [9, 1].
            String[] id = new String[]{uri.getLastPathSegment()};
            return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
        }
        return selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = whereFor(uri, selection);
        Cursor cursor = db().query(LocalDatabaseHelper.TABLE_CALLLOG, projection, where,
                argsFor(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CALLLOG_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case CALLLOG:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".calllog";
            case CALLLOG_ID:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".calllog";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection uri accepts inserts; calllog/{id} throws.
        if (matcher.match(uri) != CALLLOG) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insert(LocalDatabaseHelper.TABLE_CALLLOG, null, values);
        // SQLiteDatabase.insert returns -1 on failure; null is returned and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        notifyChange();
        // The new row's uri; e.g. row 12 gives BASE_URI/calllog/12.
        return ContentUris.withAppendedId(CALLLOG_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = whereFor(uri, selection);
        int count = db().delete(LocalDatabaseHelper.TABLE_CALLLOG, where, argsFor(uri, selectionArgs));
        // No notification when nothing matched.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String where = whereFor(uri, selection);
        int count = db().update(LocalDatabaseHelper.TABLE_CALLLOG, values, where, argsFor(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CALLLOG_URI, null);
    }
}
