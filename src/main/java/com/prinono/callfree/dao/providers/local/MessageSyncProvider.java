/*
 * Reconciles SMS rows supplied by an external query handler with the rows in the system SMS
 * provider, inserting missing rows and deleting stale ones while reporting progress. A caller sets
 * the handler with setQueryHandler, passes conditions to handleResult (which also counts the
 * expected work into totalCount), and then calls startSync. buildMergedBatch matches both sides on
 * a key made of id and date, and syncBatchToSystem applies the result. Thread ids of inserted rows
 * collect in pendingThreadIds, and each of those threads is then refreshed by inserting a marker
 * row and deleting it at once. The class is also a query handler itself, reading the system
 * provider through queryValues.
 */
package com.prinono.callfree.dao.providers.local;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.dao.providers.RecipientResolver;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.dao.providers.SyncProvider;
import com.prinono.callfree.util.CallUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息同步提供者
 */
public class MessageSyncProvider extends SyncProvider implements SyncProvider.QueryHandler {
    /**
     * Shared by every instance, so calls to resolveThreadId run one at a time across all
     * instances.
     */
    protected static Object LOCK = new Object();

    /**
     * Columns requested for the type-8 cursor whose row count countThreadMessages adds to the
     * total.
     */
    private static final String[] THREAD_PROJECTION = {
            "_id", "thread_id",
            "msg_box", "tr_id",
    };
    /**
     * Source side of every merge: type 4 gives the rows to sync, type 0 maps a thread id to an
     * address, and type 8 gives an extra row count. It must be set before handleResult, which
     * counts through it.
     */
    QueryHandler queryProvider;
    /**
     * Filled from condition_thread; when non-empty, counting and syncing run per thread instead of
     * over all rows at once.
     */
    List<Long> threadIds = new ArrayList<Long>();
    List<String> addresses = new ArrayList<String>();
    // 位标志：2 = 插入，4 = 删除
    int conditionAction = 1;
    //待同步的线程、用于增量同步的会话
    Set<Long> pendingThreadIds = new HashSet<Long>();
    /**
     * Bit 4 must be set for syncBatchToSystem to do anything; handleResult replaces it only when
     * the incoming tag is non-zero, so a zero tag keeps the previous value.
     */
    int conditionTag = 0;
    /**
     * Expected number of operations, computed in handleResult; it is sent with processedCount to
     * sendSyncProgress after each insert or delete.
     */
    int totalCount = 0;
    /**
     * Raised by one for each insert or delete applied by syncBatchToSystem.
     */
    int processedCount = 0;

    public MessageSyncProvider(Context context) {
        super(context);
    }

    /**
     * Match key shared by both sides, for example id 12 with date 5000 gives "12_5000", so two
     * rows match only when both id and date agree.
     */
    private String buildKey(String sysId, String date) {
        return sysId + "_" + date;
    }

    /**
     * Estimates work for one thread, or for all rows when threadId is null. A merge is built only
     * to count its inserts (bit 2 of conditionAction) and deletes (bit 4), and the row count of
     * the handler's type-8 cursor is added. With conditionAction 6, 3 inserts, 2 deletes and a
     * 4-row cursor give 9; an exception from the cursor query leaves the count unchanged.
     */
    private int countThreadMessages(Long threadId) {
        String selection = null;
        if (threadId != null) {
            selection = "thread_id = " + threadId;
        }
        PendingBatch batch = buildMergedBatch(selection);

        int count = 0;
        if ((conditionAction & 2) == 2) {
            List<ContentValues> insertValues = batch.getValues();
            if (insertValues != null) {
                count += insertValues.size();
            }
        }
        if ((conditionAction & 4) == 4) {
            List<Integer> deleteIds = batch.getIds();
            if (deleteIds != null) {
                count += deleteIds.size();
            }
        }
        // The batch is only counted here, so its lists are emptied and nothing from it is applied.
        batch.clearAll();
        try {
            Cursor c = queryProvider.queryCursor(8, THREAD_PROJECTION, selection, null, "_id ASC");
            if (c != null && c.getCount() > 0) {
                count += c.getCount();
            }
        } catch (Exception e) {
        }
        return count;
    }

    private int countAllMessages() {
        int count = 0;
        if (threadIds != null && threadIds.size() > 0) {
            for (Long threadId : threadIds) {
                count += countThreadMessages(threadId);
            }
            return count;
        } else {
            return countThreadMessages(null);
        }

    }

    /**
     * Merges the handler's rows (source) with the system provider's rows (target) for the same
     * selection, both sorted by date. Source keys missing from the target become inserts; matching
     * keys are removed from the target map, so the target rows that remain become deletes.
     * Example: source keys {1_10, 2_20} and target keys {1_10, 3_30} give one insert for 2_20 and
     * one delete for the row keyed 3_30.
     */
    private PendingBatch buildMergedBatch(String selection) {
        List<ContentValues> queryValues = queryProvider.queryValues(4, selection, null, " date ASC");
        Map<String, ContentValues> queryIDs = null;
        if (queryValues != null && queryValues.size() > 0) {
            queryIDs = indexById(queryValues);
            queryValues.clear();
        }
        List<ContentValues> values = queryValues(4, selection, null, " date ASC");
        Map<String, Integer> existingIds = null;
        if (values != null && values.size() > 0) {
            existingIds = indexBySysId(values);
            values.clear();
        }
        PendingBatch batch = new PendingBatch();
        if (existingIds != null && queryIDs != null) {
            Set<String> pcKeys = existingIds.keySet();
            Set<String> idKeys = queryIDs.keySet();

            //准备给db添加新对话
            List<ContentValues> insertValues = new ArrayList<ContentValues>();
            for (String key : idKeys) {
                if (!pcKeys.contains(key)) {
                    insertValues.add(queryIDs.get(key));
                } else {
                    // Removing through keySet also removes the entry from existingIds, which is
                    // what leaves only unmatched target rows for deletion.
                    pcKeys.remove(key);
                }
            }
            batch.setValues(insertValues);
            List<Integer> deleteIds = new ArrayList<Integer>(existingIds.values());
            batch.setIds(deleteIds);
            existingIds.clear();
        } else if (queryIDs != null) {
            batch.setValues(new ArrayList<ContentValues>(queryIDs.values()));
            queryIDs.clear();
        }
        return batch;
    }

    /**
     * Applies one merge to the system SMS provider; selection is a bare thread id, wrapped here
     * into a thread_id clause, or null for all rows. Nothing happens unless bit 4 of conditionTag
     * is set, and inserts and deletes also need bits 2 and 4 of conditionAction.
     */
    private void syncBatchToSystem(String selection) {
        if ((conditionTag & 4) != 4) {
            return;
        }
        String values = selection != null ? "thread_id = " + selection : null;
        ContentResolver resolver = context.getContentResolver();
        PendingBatch batch = buildMergedBatch(values);
        if ((conditionAction & 2) == 2) {
            if (batch.getValues() != null && batch.getValues().size() > 0) {
                for (ContentValues val : batch.getValues()) {
                    // The source _id is kept as sys_id so that the next merge recognises this row,
                    // and it is removed as _id so the provider assigns its own.
                    val.put("sys_id", val.getAsLong("_id"));
                    val.remove("_id");
                    String address = val.getAsString("address");
                    // The thread comes from the address rather than from the source row, and it is
                    // remembered so it can be refreshed afterwards.
                    long threadId = resolveThreadId(context, address);
                    val.put("thread_id", threadId);
                    SmsProviderHelper.insert(context, resolver, SmsUris.SMS_URI, val);
                    processedCount++;
                    sendSyncProgress(totalCount, processedCount);
                    pendingThreadIds.add(threadId);
                }
                batch.getValues().clear();
            }
        }
        if ((conditionAction & 4) == 4) {
            if (batch.getIds() != null && batch.getIds().size() > 0) {
                for (Integer ids : batch.getIds()) {
                    ++processedCount;
                    sendSyncProgress(totalCount, processedCount);
                    // Each id is a target row's own _id that buildMergedBatch left unmatched.
                    SmsProviderHelper.delete(context, resolver, SmsUris.SMS_URI, "_id='" + ids + "'", null);
                }
                batch.getIds().clear();
            }
        }
    }

    private void deleteByUri(Uri uri) {
        SmsProviderHelper.delete(context, context.getContentResolver(), uri, null, null);
    }

    /**
     * Copies a row read with SmsUris.SMS_PROJECTION by column position, so these indexes must
     * follow that projection's order. Column 2 is not copied, and columns 16 and 18 are read only
     * on Lollipop and later.
     */
    private ContentValues cursorToValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("_id", cursor.getString(0));
        values.put("sys_id", cursor.getLong(1));
        values.put("address", cursor.getString(3));
        values.put("person", cursor.getLong(4));
        values.put("date", cursor.getLong(5));
        values.put("date_sent", cursor.getLong(6));
        values.put("protocol", cursor.getInt(7));
        values.put("read", cursor.getInt(8));
        values.put("status", cursor.getInt(9));
        values.put("type", cursor.getInt(10));
        values.put("reply_path_present", cursor.getInt(11));
        values.put("subject", cursor.getString(12));
        values.put("body", cursor.getString(13));
        values.put("service_center", cursor.getString(14));
        values.put("locked", cursor.getString(15));
        values.put("error_code", cursor.getString(17));
        values.put("seen", cursor.getInt(19));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            values.put("sub_id", cursor.getString(16));
            values.put("creator", cursor.getString(18));
        }
        return values;
    }

    /**
     * Reads every row of the local messages URI, keeping only _id and address, and returns null
     * rather than an empty list when there are no rows.
     */
    private List<ContentValues> queryAllSms() {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        List<ContentValues> listValues = null;
        try {
            cursor = contentResolver.query(ThreadIdResolver.LocalMessagesContract.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                listValues = new ArrayList<ContentValues>();
                if (cursor.moveToFirst()) {
                    do {
                        listValues.add(cursorToThreadValues(cursor));
                    }
                    while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listValues;
    }

    /**
     * Returns the matching system SMS rows, or null when none match; the cursor is closed in every
     * case.
     */
    private List<ContentValues> querySmsWithSelection(String selection, String[] args, String orderBy) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        List<ContentValues> listValues = null;
        try {
            cursor = contentResolver.query(SmsUris.SMS_URI, SmsUris.SMS_PROJECTION,
                    selection, args, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                listValues = new ArrayList<ContentValues>();
                cursor.moveToFirst();
                do {
                    listValues.add(cursorToValues(cursor));
                }
                while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listValues;
    }

    /**
     * Inserts a marker row with body ThreadsMatch into the thread and returns its uri; callers
     * pass that uri straight to deleteByUri.
     */
    private Uri insertThreadMarker(long threadId, long date) {
        ContentValues value = new ContentValues();
        value.put("date", date);
        value.put("body", "ThreadsMatch");
        value.put("thread_id", threadId);
        return SmsProviderHelper.insert(context, context.getContentResolver(), SmsUris.THREAD_MARKER_URI, value);
    }

    //刷新有变化的会话
    private void flushPendingThreads() {
        // Each thread that received an insert gets one marker insert and delete, and the set is
        // then emptied for the next run.
        for (Long threadId : pendingThreadIds) {
            markThreadChanged(threadId);
        }
        pendingThreadIds.clear();
    }

    /**
     * Refreshes only the thread resolved from this address and drops any thread ids collected
     * during the batch.
     */
    private void syncThreadByAddress(String address) {
        long res = System.currentTimeMillis();
        long threadId = resolveThreadId(context, address);
        Uri uri = insertThreadMarker(threadId, res);
        deleteByUri(uri);
        pendingThreadIds.clear();
    }

    /**
     * LOCK serialises calls to ThreadIdResolver.resolve, whether they come from this class or from
     * static callers.
     */
    public static long resolveThreadId(Context context, String address) {
        synchronized (LOCK) {
            return ThreadIdResolver.resolve(context, address);
        }
    }

    /**
     * Leaves no marker behind: the row is inserted for the current time and then deleted through
     * the uri that the insert returned.
     */
    private void markThreadChanged(long threadId) {
        long res = System.currentTimeMillis();
        Uri uri = insertThreadMarker(threadId, res);
        deleteByUri(uri);
    }

    /**
     * Clears only thread ids and addresses; conditionTag, conditionAction and the counters keep
     * their values.
     */
    @Override
    protected boolean clearConditions() {
        threadIds.clear();
        addresses.clear();
        return true;
    }

    @Override
    protected boolean isSyncAllowed() {
        return true;
    }

    /**
     * Must run after setQueryHandler, since it ends by counting totalCount through the handler. A
     * missing condition_action reads as 0, which turns off both inserts and deletes. Entries from
     * condition_thread that fail Long.valueOf are skipped, and the previous thread ids and
     * addresses are always replaced.
     */
    @Override
    protected void handleResult(Bundle data) {
        int syncTag = data.getInt("condition_tag");
        data.getLong("condition_time");
        conditionAction = data.getInt("condition_action");
        if (syncTag != 0) {
            this.conditionTag = syncTag;
        }
        threadIds.clear();
        List<String> strThreads = CallUtils.splitColonList(data.getString("condition_thread"));
        for (String thread : strThreads) {
            try {
                threadIds.add(Long.valueOf(thread));
            } catch (NumberFormatException npe) {

            }
        }
        strThreads.clear();
        addresses.clear();
        List<String> userAddresses = CallUtils.splitColonList(data.getString("condition_address"));
        addresses.addAll(userAddresses);
        userAddresses.clear();
        totalCount = countAllMessages();
    }

    @Override
    protected void setQueryHandler(QueryHandler provider) {
        this.queryProvider = provider;
    }

    /**
     * With thread ids, a thread is synced only if the handler returns an address for it, and it is
     * refreshed by that address rather than by the thread ids collected during inserts. Without
     * thread ids, all rows are synced in one merge, and every thread that received an insert is
     * refreshed.
     */
    @Override
    protected void startSync() {
        if (threadIds.size() > 0) {
            //有指定会话去执行同步
            for (Long threadId : threadIds) {
                String val = String.valueOf(threadId);
                //先转成address地址
                String address = queryProvider.getAddress(0, val);
                if (!TextUtils.isEmpty(address)) {
                    //插入到数据库中
                    syncBatchToSystem(val);
                    syncThreadByAddress(address);
                    pendingThreadIds.clear();
                }
            }
        } else {
            syncBatchToSystem(null);
            //对变化的会话进行刷新
            flushPendingThreads();
        }
    }

    /**
     * Answers type 0 with the first recipient address for the local id; any other type, or no
     * address, gives null.
     */
    @Override
    public String getAddress(int type, String id) {
        if (type == 0) {
            List<String> addresses = RecipientResolver.getInstance().resolveAddressesByLocalId(context, id);
            if (addresses != null && addresses.size() > 0) {
                return addresses.get(0);
            }
        }
        return null;
    }

    /**
     * Type 1 ignores selection, args and order and reads the local messages URI; type 4 queries
     * the system SMS provider; other types give null.
     */
    @Override
    public List<ContentValues> queryValues(int type, String selection, String[] args, String orderBy) {
        switch (type) {
            case 1:
                return queryAllSms();
            case 4:
                return querySmsWithSelection(selection,args,orderBy);
            default:
                return null;
        }

    }

    public ContentValues cursorToThreadValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("_id", CursorUtils.getLong(cursor, "_id"));
        values.put("address", CursorUtils.getString(cursor, "address"));
        return values;
    }

    /**
     * Maps sys_id_date keys to the target row's _id. Rows with a negative sys_id are left out, so
     * they are never matched and never deleted; with duplicate keys, the later row in date order
     * wins.
     */
    protected Map<String, Integer> indexBySysId(List<ContentValues> values) {
        Map<String, Integer> mapValues = new HashMap<String, Integer>();
        for (ContentValues val : values) {
            long key = val.getAsLong("sys_id");
            if (key >= 0) {
                long date = val.getAsLong("date");
                String date_key = buildKey(String.valueOf(key), String.valueOf(date));
                mapValues.put(date_key, val.getAsInteger("_id"));
            }
        }
        return mapValues;
    }

    /**
     * Maps _id_date keys to the whole source row so that unmatched rows can be inserted as they
     * are; with duplicate keys, the later row wins.
     */
    protected Map<String, ContentValues> indexById(List<ContentValues> values) {
        Map<String, ContentValues> mapValues = new HashMap<String, ContentValues>();
        for (ContentValues val : values) {
            long key = val.getAsLong("_id");
            long date = val.getAsLong("date");
            String date_key = buildKey(String.valueOf(key), String.valueOf(date));
            mapValues.put(date_key, val);
        }
        return mapValues;
    }

    /**
     * Always returns null, so when this class is its own handler, countThreadMessages adds nothing
     * for the cursor.
     */
    @Override
    public Cursor queryCursor(int type, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

}
