/*
 * Adapter base that tracks where the _id column sits in the current cursor, recomputing it at
 * construction and on every swap, so subclasses can read row ids by index.
 */
package com.prinono.callfree.util.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * A CursorAdapter that keeps the index of the cursor's "_id" column in rowIdColumn for its
 * subclasses (-1 without a cursor or without that column).
 */
public abstract class CursorAdapterBase extends CursorAdapter {

    protected int rowIdColumn = -1;

    public CursorAdapterBase(Context context, Cursor c, int flags) {
        super(context, c, flags);
        rowIdColumn = c != null ? c.getColumnIndex("_id") : -1;
    }

    public CursorAdapterBase(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        rowIdColumn = c != null ? c.getColumnIndex("_id") : -1;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        // Read from the new cursor after the swap; a cursor lacking _id yields -1 from
        // getColumnIndex, so subclasses must check before using it.
        rowIdColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        return old;
    }
}
