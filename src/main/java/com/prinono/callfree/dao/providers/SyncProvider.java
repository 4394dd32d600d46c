/*
 * Provides an abstract sync base around a Context. Subclasses supply the permission, start, result
 * and reset steps, and receive a QueryHandler for reading data. Progress is broadcast as an intent
 * carrying total and progress counts. PendingBatch holds the values and ids waiting in one batch.
 */
package com.prinono.callfree.dao.providers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

public abstract class SyncProvider {

    /**
     * Data access handed to a subclass through setQueryHandler: row values, a raw cursor, or one
     * address for a recipient id.
     */
    public interface QueryHandler {

        List<ContentValues> queryValues(int collectionType, String where, String[] selectionArgs, String orderBy);

        Cursor queryCursor(int collectionType, String[] projection, String where, String[] selectionArgs, String orderBy);

        String getAddress(int addressType, String recipientId);
    }

    protected Context context;

    protected SyncProvider(Context context) {
        this.context = context;
    }

    /**
     * Takes total before progress, but stores them under separate extras, so receivers read them
     * by key.
     */
    protected void sendSyncProgress(int total, int progress) {
        Intent intent = new Intent("com.prinono.callfree.ACTION_SYNC_PROGRESS");
        intent.putExtra("progress", progress);
        intent.putExtra("total", total);
        context.sendBroadcast(intent);
    }

    protected abstract boolean clearConditions();

    protected abstract boolean isSyncAllowed();

    protected abstract void handleResult(Bundle data);

    protected abstract void startSync();

    protected abstract void setQueryHandler(QueryHandler queryHandler);

    /**
     * An inner class, so each batch is bound to an enclosing SyncProvider. idMap has no accessor,
     * but clearAll still empties it.
     */
    public class PendingBatch {
        List<ContentValues> values;
        List<Integer> ids;
        Map<Integer, ContentValues> idMap;

        /**
         * Empties the lists in place and skips null fields. Because the setters keep the caller's
         * references, this also empties the caller's lists.
         */
        public void clearAll() {
            if (values != null) {
                values.clear();
            }
            if (ids != null) {
                ids.clear();
            }
            if( idMap != null) {
                idMap.clear();
            }
        }

        public List<ContentValues> getValues() {
            return values;
        }

        public List<Integer> getIds() {
            return ids;
        }

        public void setValues(List<ContentValues> values) {
            this.values = values;
        }

        public void setIds(List<Integer> ids) {
            this.ids = ids;
        }
    }

}
