/*
 * Wraps ContentResolver query, insert, update and delete so that a SQLiteException never reaches
 * the caller. Each wrapper hands the exception to handleSQLiteException, which logs it and, for a
 * full disk, shows a short toast. The wrapper then returns a failure value. getStorageSize
 * separately reports free space on the partition that holds the app's files.
 */
package com.prinono.callfree.dao.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

/**
 * ContentResolver calls that log and swallow SQLiteException (the disk-full case tells the user),
 * so callers only check for a null cursor, null uri or -1 count.
 */
public class SmsProviderHelper {
    private static final String TAG = "SmsProviderHelper";

    /**
     * Protected rather than private so SqliteWrapper can extend it; every member is static.
     */
    protected SmsProviderHelper() {
    }

    /**
     * Called from every wrapper's catch block; the context supplies the toast's string resource.
     */
    public static void handleSQLiteException(Context context, SQLiteException e) {
        Log.e(TAG, "Catch a SQLiteException when operating the message store: ", e);
        // Only SQLiteFullException reaches the user; every other subtype is logged and nothing
        // more.
        if (e instanceof android.database.sqlite.SQLiteFullException) {
            ToastHelper.makeText(context, context.getString(R.string.low_memory), Toast.LENGTH_SHORT).show();
        }
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            handleSQLiteException(context, e);
            // null covers both a failed query and a resolver that returned no cursor, so callers
            // cannot tell the two apart.
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            handleSQLiteException(context, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            handleSQLiteException(context, e);
            // -1 marks failure, distinct from 0, which means no rows matched.
            return -1;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
                             String[] selectionArgs) {
        // A null uri (a failed insert handed on) deletes nothing.
        if (uri == null) {
            return -1;
        }
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            handleSQLiteException(context, e);
            return -1;
        }
    }

    /**
     * Bytes free on the app's data partition.
     */
    public static long getStorageSize(Context context) {
        // StatFs on getFilesDir measures the whole partition holding that directory, not the size
        // of the directory itself.
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return stat.getAvailableBytes();
    }
}
