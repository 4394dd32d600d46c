/*
 * Asks the local provider for a thread id. It builds a query URI from
 * LocalContract.Threads.THREAD_ID_URI with one recipient parameter per address, then reads column
 * 0 of the first row. The one-address overload wraps the address in a singleton set and always
 * allows creation. The result is -1 when there is no row or no cursor.
 */
package com.prinono.callfree.dao.providers.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.prinono.callfree.dao.providers.SmsProviderHelper;

import java.util.Collections;
import java.util.Set;

/**
 * Gets or creates the thread of a set of addresses in the app's own store.
 */
public final class ThreadIdResolver {

    /**
     * Points at the same message table as SmsUris.SMS_URI, since both are LocalContract.SMS_URI.
     */
    public static final class LocalMessagesContract {
        /** Every message row (_id, address, ...). */
        public static final Uri CONTENT_URI = LocalContract.SMS_URI;
    }

    private ThreadIdResolver() {
    }

    public static long resolve(Context context, String address) {
        return resolve(context, Collections.singleton(address), true);
    }

    /**
     * Returns the thread id, or -1 when the provider gives none (without create: when those
     * recipients have no thread yet).
     */
    public static long resolve(Context context, Set<String> recipients, boolean create) {
        Uri.Builder builder = LocalContract.Threads.THREAD_ID_URI.buildUpon();
        for (String recipient : recipients) {
            builder.appendQueryParameter("recipient", recipient);
        }
        if (!create) {
            // With create true no parameter is added at all, so whether a thread is made then
            // rests on how the provider treats a missing create parameter.
            builder.appendQueryParameter("create", "false");
        }
        Cursor cursor = SmsProviderHelper.query(context, context.getContentResolver(), builder.build(),
                new String[]{"_id"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                // The finally block closes the cursor on every path, including the early return of
                // the id.
                cursor.close();
            }
        }
        return -1;
    }
}
