package com.prinono.callfree.dao.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.modules.entity.CallRate;
import com.prinono.callfree.modules.entity.MsgRate;
import com.prinono.callfree.modules.entity.ServerRate;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.http.core.json.JsonUtils;
import app.net.sign.RequestSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over a SQLite rate table that is copied from assets on first use and updated from the
 * server.
 */
public class RateDataManager {
    private static RateDataManager instance;
    private static final String[] dbFileNames = new String[] { "rate1.db" };
    private Context appContext;
    /**
     * Volatile because a background thread sets it and query threads read it. Queries and updates
     * do nothing until it is true.
     */
    private volatile boolean ready = false;
    private RateSyncThread rateSyncThread;
    private RequestSigner worker;

    /**
     * Writes server rates into the local tables, call rates first and then message rates.
     */
    class RateSyncThread extends Thread {
        ServerRate rates;

        RateSyncThread(ServerRate rates) {
            this.rates = rates;
        }

        @Override
        public void run() {
            // Versions start from the stored values, which default to 1.
            int rate_call_version = SettingsStore.getInstance().getInt("call_rate_version", 1);
            int rate_msg_version = SettingsStore.getInstance().getInt("msg_new_rate_version", 1);
            List<CallRate> callRateList = this.rates.getCall();
            List<MsgRate> msgRateList = this.rates.getMsg_New();
            SQLiteDatabase db;
            if (callRateList != null && callRateList.size() > 0) {
                db = RateDataManager.this.openDatabase(RateDataManager.this.appContext);
                try {
                    for (CallRate rateItem : callRateList) {
                        // Returns before the version is saved, so a failed update leaves the
                        // stored call version unchanged. The finally block still closes the
                        // database.
                        if (!RateDataManager.this.updateCallRate(db, rateItem)) {
                            return;
                        }
                        // The saved version is the last item's version, not the largest. For
                        // example, versions 3, 5, 4 store 4.
                        rate_call_version = rateItem.version;
                        Thread.yield();
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
                SettingsStore.getInstance().putInt("call_rate_version", rate_call_version);
                Log.d("CallRateDataManager", "callRateVersion:" + rate_call_version);
            }
            // Uses its own database handle because the call block closed the previous one.
            if (msgRateList != null && msgRateList.size() > 0) {
                db = RateDataManager.this.openDatabase(RateDataManager.this.appContext);
                try {
                    for (MsgRate rateItem2 : msgRateList) {
                        // A failure here skips saving the message version. Call rates already
                        // written are kept.
                        if (!RateDataManager.this.updateMsgRate(db, rateItem2)) {
                            return;
                        }
                        rate_msg_version = rateItem2.version;
                        Thread.yield();
                    }
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
                SettingsStore.getInstance().putInt("msg_new_rate_version", rate_msg_version);
                Log.d("CallRateDataManager", "msgRateVersion:" + rate_msg_version);
            }
        }
    }

    /**
     * Uses the application context so the singleton does not hold on to an activity.
     */
    private RateDataManager() {
        this.appContext = CallFreeApplication.getInstance().getApplicationContext();
        initialize();
    }

    public static RateDataManager getInstance() {
        if (instance == null) {
            instance = new RateDataManager();
        }
        return instance;
    }

    /**
     * Synchronized so two threads cannot copy the asset at the same time. Returns null only when
     * the copy throws.
     */
    private synchronized SQLiteDatabase openDatabase(Context context) {
        File file = new File(context.getApplicationInfo().dataDir, "rate1.db");
        if (file.exists()) {
            return SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        File dir = new File(context.getApplicationInfo().dataDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        try {
            InputStream is = context.getAssets().open("rate1.db");
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream, and that also ends the loop.
            while (true) {
                int count = is.read(buffer);
                if (count <= 0) {
                    break;
                }
                fos.write(buffer, 0, count);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        }
        // The file exists after the copy, even an empty one, so this call opens it instead of
        // copying again.
        return openDatabase(context);
    }

    /**
     * Returns null when not ready, when the number is empty or normalizes to empty, or when the
     * database cannot open. The number is the only bound argument.
     */
    private CallRateItem queryCallRateWithSql(String number, String sql) {
        if (this.ready && !TextUtils.isEmpty(number)) {
            String formatedNumber = PhoneNumberUtils.stripSeparators(number);
            if (formatedNumber != null) {
                formatedNumber = PhoneNumberUtils2.normalizeNumber(formatedNumber);
            }
            if (!TextUtils.isEmpty(formatedNumber)) {
                SQLiteDatabase db = openDatabase(this.appContext);
                if (db != null) {
                    Cursor cursor = null;
                    CallRateItem item = null;
                    try {
                        cursor = db.rawQuery(sql, new String[]{formatedNumber});
                        // Only the first row is used, so the SQL's ordering decides which rate
                        // wins.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            item = new CallRateItem();
                            cursor.getString(0);
                            item.country = cursor.getString(1);
                            item.outVoicePerMin = cursor.getDouble(2);
                            cursor.getDouble(3);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return item;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return item;
                    } catch (Throwable throwable) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        throw throwable;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same rules as the call query, but it fills a message rate from six columns.
     */
    private MsgRateItem queryMsgRateWithSql(String number, String sql) {
        if (this.ready && !TextUtils.isEmpty(number)) {
            String formatedNumber = PhoneNumberUtils.stripSeparators(number);
            if (formatedNumber != null) {
                formatedNumber = PhoneNumberUtils2.normalizeNumber(formatedNumber);
            }
            if (!TextUtils.isEmpty(formatedNumber)) {
                SQLiteDatabase db = openDatabase(this.appContext);
                if (db != null) {
                    Cursor cursor = null;
                    MsgRateItem item = null;
                    try {
                        cursor = db.rawQuery(sql, new String[]{formatedNumber});
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            item = new MsgRateItem();
                            cursor.getString(0);
                            item.code = cursor.getString(1);
                            cursor.getString(2);
                            item.description = cursor.getString(3);
                            item.price = cursor.getDouble(4);
                            item.insmsPerMsg = cursor.getDouble(5);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return item;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return item;
                    } catch (Throwable throwable) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        throw throwable;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every row that shares the country code of the first row.
     */
    private ArrayList<MsgRateItem> queryMsgRateListWithSql(String number, String sql) {
        if (this.ready && !TextUtils.isEmpty(number)) {
            String formatedNumber = PhoneNumberUtils.stripSeparators(number);
            if (formatedNumber != null) {
                formatedNumber = PhoneNumberUtils2.normalizeNumber(formatedNumber);
            }
            if (!TextUtils.isEmpty(formatedNumber)) {
                SQLiteDatabase db = openDatabase(this.appContext);
                if (db != null) {
                    Cursor cursor = null;
                    ArrayList<MsgRateItem> list = null;
                    try {
                        cursor = db.rawQuery(sql, new String[]{formatedNumber});
                        // A cursor with no rows returns null, not an empty list.
                        if (cursor != null && cursor.getCount() > 0) {
                            String code = null;
                            list = new ArrayList<>();
                            while (cursor.moveToNext()) {
                                MsgRateItem item = new MsgRateItem();
                                cursor.getString(0);
                                item.code = cursor.getString(1);
                                cursor.getString(2);
                                item.description = cursor.getString(3);
                                item.price = cursor.getDouble(4);
                                item.insmsPerMsg = cursor.getDouble(5);
                                // The first row's code becomes the reference for the rows after
                                // it.
                                if (code == null) {
                                    code = item.code;
                                }
                                // stop at the first row of a different country code
                                if (!TextUtils.isEmpty(code) && !code.equals(item.code)) {
                                    break;
                                }
                                list.add(item);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return list;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        return list;
                    } catch (Throwable throwable) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        db.close();
                        throw throwable;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns false only when the update throws. Not ready, a null rate or a null database all
     * count as success.
     */
    private boolean updateCallRate(SQLiteDatabase db, CallRate rate) {
        synchronized (this) {
            if (this.ready) {
                if (rate != null) {
                    if (db != null) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("outvoicepermin", rate.outvoicepermin);
                            values.put("invoicepermin", rate.invoicepermin);
                            // Matches on code. A code with no row changes nothing and inserts
                            // nothing.
                            db.update("tb_call_rate", values, "code = ? ", new String[]{rate.cntycode});
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same rules as the call update. Rows are matched on description.
     */
    private boolean updateMsgRate(SQLiteDatabase db, MsgRate rate) {
        synchronized (this) {
            if (this.ready) {
                if (rate != null) {
                    if (db != null) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put("price", rate.price);
                            values.put("insmspermsg", rate.insmsper);
                            db.update("tb_msg_rate", values, "description = ? ", new String[]{rate.description});
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public void cancelTask() {
        if (this.worker != null) {
            this.worker.cancelRequests(true);
        }
    }

    /**
     * An existing file marks the manager ready at once. Otherwise readiness waits for the copy
     * below.
     */
    public void initialize() {
        boolean exists = new File(appContext.getApplicationInfo().dataDir, "rate1.db").exists();
        if (exists) {
            this.ready = true;
            return;
        }
        // copy the bundled database off the main thread
        new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    SQLiteDatabase db = RateDataManager.this.openDatabase(RateDataManager.this.appContext);
                    if (db != null) {
                        db.close();
                        // If the copy fails, ready stays false and every query returns null.
                        RateDataManager.this.ready = true;
                    }
                }
            }
        }.start();
    }

    public void deleteRateDb(boolean sync) {
        for (String rateFile : dbFileNames) {
            final File f = new File(appContext.getApplicationInfo().dataDir, rateFile);
            if (f.exists()) {
                synchronized (this) {
                    if (sync) {
                        f.delete();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                f.delete();
                            }
                        }.start();
                    }
                }
            }
        }
    }

    /**
     * Finds the longest code that prefixes the number. With codes "4" and "44", the number "4420"
     * matches both, and DESC puts "44" first.
     */
    public CallRateItem findCallRateByNumber(String number) {
        return queryCallRateWithSql(number, "select code,country,outvoicepermin,invoicepermin from tb_call_rate where ? like code||'%' order by code DESC");
    }

    /**
     * Finds codes that start with the typed digits and returns the cheapest.
     */
    public CallRateItem searchCallRates(String number) {
        return queryCallRateWithSql(number, "select code,country,outvoicepermin,invoicepermin from tb_call_rate where code like ?||'%' order by outvoicepermin ASC");
    }

    /**
     * Finds country codes that start with the digits and takes the lowest price.
     */
    public MsgRateItem findMsgRateByNumber(String number) {
        return queryMsgRateWithSql(number, "select iso,cntycode,country,description,price,insmspermsg from tb_msg_rate where cntycode like ?||'%' order by price ASC");
    }

    /**
     * Uses longest-prefix matching as above, then keeps only the rows of the winning country code.
     */
    public ArrayList<MsgRateItem> findMsgRates(String number) {
        return queryMsgRateListWithSql(number, "select iso,cntycode,country,description,price,insmspermsg from tb_msg_rate where ? like cntycode||'%' order by cntycode DESC");
    }

    /**
     * Starts a sync only if none has run yet, or if the call list size differs from the previous
     * sync's. The old thread stays referenced after it finishes.
     */
    public void fetchRates() {
        ApiRequests.postRateVersions(new ApiCallback(new ResultCallback() {
            @Override
            public void onSuccess(String obj) {
                ServerRate rates = JsonUtils.fromJson(obj, ServerRate.class);
                if (rates != null && rates.getResult() != null && rates.getResult().equals("true")) {
                    if (RateDataManager.this.rateSyncThread == null) {
                        RateDataManager.this.rateSyncThread = new RateSyncThread(rates);
                        // The sync yields to UI work.
                        RateDataManager.this.rateSyncThread.setPriority(Thread.MIN_PRIORITY);
                        RateDataManager.this.rateSyncThread.start();
                    } else if (rates.getCall() != null && RateDataManager.this.rateSyncThread.rates.getCall() != null && rates.getCall().size() != RateDataManager.this.rateSyncThread.rates.getCall().size()) {
                        RateDataManager.this.rateSyncThread = new RateSyncThread(rates);
                        RateDataManager.this.rateSyncThread.setPriority(1);
                        RateDataManager.this.rateSyncThread.start();
                    }
                }
            }

            @Override
            public void onFault(String faultCode, Throwable throwable) {
            }
        }));
    }
}
