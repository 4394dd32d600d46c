/*
 * Resolves colon-separated thread ids to address strings in two query passes. The first pass reads
 * each thread row's space-separated recipient ids. The second pass looks up each of those ids in
 * an address table. The class also shares one process-wide partial wake lock. acquireWakeLock
 * takes it before starting a service, and releaseWakeLock, called later with that service's start
 * id, frees it.
 */
package com.prinono.callfree.dao.providers;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.prinono.callfree.dao.providers.local.LocalContract;
import com.prinono.callfree.util.ServiceStarter;

import java.util.ArrayList;
import java.util.List;

public class RecipientResolver {

    /**
     * Created lazily by getInstance; the class keeps no per-instance state.
     */
    static RecipientResolver instance;
    /**
     * Guards creating, acquiring and releasing wakeLock, so these steps do not interleave across
     * threads.
     */
    static final Object lock = new Object();
    /**
     * Built once and not reference counted, so a single release frees it however many times
     * acquire ran.
     */
    static PowerManager.WakeLock wakeLock;
    /**
     * Projection for the local threads table (collectionType 1); only recipient_ids is read from
     * the result.
     */
    public static final String[] SYNC_PROJECTION =
        new String[]{"_id", "sys_id", "recipient_ids"};
    /**
     * Projection for the system threads table (collectionType 0).
     */
    public static final String[] ID_RECIPIENTS_PROJECTION =
        new String[]{"_id", "recipient_ids"};


    public static RecipientResolver getInstance() {
        if (instance == null) {
            instance = new RecipientResolver();
        }
        return instance;
    }

    /**
     * The service is started while the lock is still held, so a concurrent releaseWakeLock cannot
     * run between acquiring and starting.
     */
    public static void acquireWakeLock(Context context,  Intent service) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            ServiceStarter.startServiceSafely(context, service, "MoveDataHelper");
        }
    }

    public static void releaseWakeLock(Service service, int startId) {
        synchronized (lock) {
            // stopSelfResult returns true only if startId is the latest start request. A newer
            // request therefore keeps the lock held until its own release.
            if (wakeLock != null && service.stopSelfResult(startId)) {
                wakeLock.release();
            }
        }
    }

    /**
     * Provider ids map to collectionType 0 (system tables); both wrappers pass localId true, so
     * threads are matched on _id.
     */
    public static synchronized List<String> resolveAddressesByProviderId(Context context,
                                                                         String recipientIds) {
        return resolveAddresses(context, recipientIds, 0, true);
    }

    /**
     * Local ids map to collectionType 1 (local tables); both wrappers share the class monitor and
     * run one at a time.
     */
    public static synchronized List<String> resolveAddressesByLocalId(Context context,
                                                                      String recipientIds) {
        return resolveAddresses(context, recipientIds, 1, true);
    }

    /**
     * Looks up each colon-separated thread id, collects the space-separated
     * recipient ids stored with it and resolves every recipient to its address.
     */
    public static List<String> resolveAddresses(Context context, String recipientIds, int collectionType, boolean localId) {
        // Null or empty input yields null, not an empty list, so callers must check for null.
        if (TextUtils.isEmpty(recipientIds)) {
            return null;
        }
        // For example, "12:15" yields two thread lookups, one for "12" and one for "15".
        String[] ids = recipientIds.split(":");
        List<String> addresses = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        String where;
        Cursor cursor;
        Cursor c = null;
        List<String> recipientsList = new ArrayList<>();

        // The first pass collects recipient ids from every thread found. Ids repeated across
        // threads are kept.
        for (String rid : ids) {
            if (rid != null) {
                try {
                    where = localId ? "_id = ?"
                            : "sys_id = ?";

                    Uri uri;
                    String projection[];

                    // An unknown collectionType leaves uri null, so nothing is queried and the
                    // result is an empty list.
                    switch (collectionType) {
                        case 1 :
                            projection = SYNC_PROJECTION;
                            uri = LocalContract.Threads.CONTENT_URI;
                            break;

                        case 0 :
                            projection = ID_RECIPIENTS_PROJECTION;
                            uri = SystemContract.Threads.CONTENT_URI;
                            break;

                        default:
                            projection = null;
                            uri = null;
                    }

                    if (uri == null) {
                        cursor = null;
                    } else {
                        cursor = resolver.query(uri, projection, where, new String[]{rid}, null);
                    }

                    c = cursor;

                    // Only the first matching row is used. A recipient_ids value of "3 7" adds "3"
                    // and "7".
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex("recipient_ids");
                        String[] splits = cursor.getString(idx).split(" ");
                        for (String id : splits) {
                            recipientsList.add(id);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

        // The second pass appends each recipient id as the last path segment of the address URI
        // for the chosen collection.
        for (String id : recipientsList) {
            try {

                Uri uri;
                switch (collectionType) {
                    case 1 :
                        uri = Uri.withAppendedPath(LocalContract.Addresses.CONTENT_URI, id);
                        break;

                    case 0 :
                        uri = Uri.withAppendedPath(SystemContract.Threads.ADDRESS_URI, id);
                        break;

                    default:
                        uri = null;
                }

                if (uri == null) {
                    cursor = null;
                } else {
                    cursor = resolver.query(uri, null, null, null, null);
                }
                c = cursor;
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int idx = cursor.getColumnIndex("address");
                    String addr =  cursor.getString(idx);
                    // Missing or empty addresses are skipped, so the list holds only non-empty
                    // strings, possibly repeated.
                    if (!TextUtils.isEmpty(addr)) {
                        addresses.add(addr);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        recipientsList.clear();
        return addresses;
    }

}
