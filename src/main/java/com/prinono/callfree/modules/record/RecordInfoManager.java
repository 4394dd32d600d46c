/*
 * Reads and writes RecordInfo rows through LitePal's static API. Saves and deletes match rows by
 * calluuid, and queries match by uid. saveRecords and updateExpired upsert each record in its own
 * try, so a failing record is logged and the rest still save. saveRecords first fills display_name
 * from getDisplay_name() when the stored row has none.
 */
package com.prinono.callfree.modules.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.modules.entity.RecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class RecordInfoManager {
    private static RecordInfoManager instance;

    public static synchronized RecordInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordInfoManager(context);
        }
        return instance;
    }

    /**
     * Keeps no state, since all work goes through LitePal's static calls.
     */
    private RecordInfoManager(Context context) {
        context.getApplicationContext();
    }

    public
    void saveRecords(List<RecordInfo> recordInfos) {

        // The loop runs over a copy, so it doesn't iterate the caller's list itself.
        List<RecordInfo> temp = new ArrayList<>();
        if (recordInfos != null && recordInfos.size() > 0) {
            temp.addAll(recordInfos);
            for (RecordInfo temp2 : temp) {
                try {
                    // Costs one lookup per record, and the name is copied only when no stored row
                    // exists or its display_name is empty.
                    if (isDisplayNameMissing(temp2.CallUUID) && temp2.getDisplay_name() != null) {
                        temp2.display_name = temp2.getDisplay_name();
                    }
                    // saveOrUpdate updates rows whose calluuid matches, or inserts a new row when
                    // none match.
                    temp2.saveOrUpdate("calluuid = ?", temp2.CallUUID);
                } catch (Exception e) {
                    Log.e("RecordInfoManager", e.toString());
                }
            }
        }

    }

    public
    List<RecordInfo> queryRecords(String uid) {
        try {
            // A failed query yields an empty list instead of propagating the exception.
            return LitePal.where("uid = ?", uid).find(RecordInfo.class);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Also returns true when the lookup throws, so a failed read counts as a missing name.
     */
    public boolean isDisplayNameMissing(String uuid) {
        try {
            List<RecordInfo> records = LitePal.where("calluuid = ?", uuid).find(RecordInfo.class);
            if (records != null && records.size() > 0) {
                RecordInfo record = records.get(0);
                if (!TextUtils.isEmpty(record.display_name)) {
                    return false;
                }
            }
        } catch (Exception e) {}
        return true;
    }

    public void deleteRecords(List<RecordInfo> recordInfos) {
        try {
            if (recordInfos != null && recordInfos.size() > 0) {
                for (RecordInfo info: recordInfos) {
                    // The try wraps the whole loop, so the first failing delete stops the
                    // remaining ones.
                    LitePal.deleteAll(RecordInfo.class,"CallUUID = ?", info.CallUUID);
                }
            }
        } catch (Exception e) {
            Log.e("RecordInfoManager", e.toString());
        }
    }

    public
    void updateExpired(List<RecordInfo> recordInfos) {

        List<RecordInfo> temp = new ArrayList<>();
        if (recordInfos != null && recordInfos.size() > 0) {
            temp.addAll(recordInfos);
            for (RecordInfo temp2 : temp) {
                try {
                    // Unlike saveRecords, this skips records without a CallUUID, because the
                    // upsert condition needs one.
                    if (!TextUtils.isEmpty(temp2.CallUUID)) {
                        temp2.saveOrUpdate("calluuid = ?", temp2.CallUUID);
                    }
                } catch (Exception e) {
                    Log.e("RecordInfoManager", e.toString());
                }
            }
        }

    }
}
