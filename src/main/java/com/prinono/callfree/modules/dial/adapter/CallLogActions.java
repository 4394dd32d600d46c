/*
 * Runs call-log deletions and call-detail lookups by wrapping each one in an AsyncTask that is
 * handed to one shared TaskRunner and tagged with a CallLogActionType. Each public method creates
 * the runner on first use, does its content-provider work in doInBackground, and reports through
 * the optional CallLogActionCallback from onPostExecute. loadCallDetails relies on
 * queryCallDetails to turn each call-log row URI into a CallLogEntry filled with contact data.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.text.TextUtils;
import android.util.Log;

import lib.base.calls.setup.CallsSetup;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.task.CallManagerProvider;
import com.prinono.callfree.util.task.TaskRunner;

public class CallLogActions {
    private static String LOG_TAG = "d";

    /**
     * Obtained lazily from CallManagerProvider by whichever public method runs first, then shared
     * by all of them.
     */
    private static TaskRunner taskRunner;

    /**
     * Callers get onDeleted after either delete method and onDetailsLoaded after loadCallDetails;
     * passing a null callback just skips the notification.
     */
    public interface CallLogActionCallback {
        void onDeleted();
        void onDetailsLoaded(CallLogEntry[] entries);
    }

    public enum CallLogActionType {
        DELETE_CALL,
        GET_CALL_DETAILS,
    }

    /**
     * The ids string is inserted as-is into an IN clause, so it must be a comma-separated list of
     * row ids; for example "12,15" deletes with the selection _id IN (12,15).
     */
    public static void deleteByIds(final Context context, final String ids, final CallLogActionCallback callback) {
        if (taskRunner == null) {
            initTaskRunner();
        }
        taskRunner.execute(CallLogActionType.DELETE_CALL, new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                context.getContentResolver().delete(CallLogManager.CALL_LOG_URI, Calls._ID + " IN (" + ids + ")", null);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onDeleted();
                }
            }
        }, new Void[0]);
    }

    /**
     * Deletes every call-log row whose number equals the given text exactly, passed as a bound
     * selection argument. String.valueOf turns a null number into the text "null".
     */
    public static void deleteByNumber(final Context context, final String number, final CallLogActionCallback callback) {
        if (taskRunner == null) {
            initTaskRunner();
        }
        taskRunner.execute(CallLogActionType.DELETE_CALL, new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                context.getContentResolver().delete(CallLogManager.CALL_LOG_URI, Calls.NUMBER + " = ?",
                        new String[]{String.valueOf(number)});
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onDeleted();
                }
            }
        }, new Void[0]);
    }

    /**
     * The result array runs parallel to uris: slot i holds the entry for uris[i]. queryCallDetails
     * returns null rather than throwing for a missing or unreadable row, so such a slot is null
     * while the other slots are still filled.
     */
    public static void loadCallDetails(final Context context, final Uri[] uris, final CallLogActionCallback callback) {
        if (taskRunner == null) {
            initTaskRunner();
        }
        taskRunner.execute(CallLogActionType.GET_CALL_DETAILS, new AsyncTask<Void, Void, CallLogEntry[]>() {
            @Override
            public CallLogEntry[] doInBackground(Void... params) {
                CallLogEntry[] records = new CallLogEntry[uris.length];
                final int numUris = uris.length;
                for (int i = 0; i < numUris; i++) {
                    try {
                        records[i] = queryCallDetails(context, uris[i]);
                    } catch (IllegalArgumentException e) {
                        // Something went wrong reading in our primary data.
                        Log.w(LOG_TAG, "Invalid URI starting call details", e);
                        return null;
                    }
                }
                return records;
            }

            @Override
            public void onPostExecute(CallLogEntry[] result) {
                if (callback != null) {
                    callback.onDetailsLoaded(result);
                }
            }
        }, new Void[0]);
    }

    /**
     * Reads the first row behind the URI, looks the number up in contacts, and copies the contact
     * fields plus the row's type, date and duration into a new CallLogEntry. Any exception,
     * including the not-found case thrown below, is printed and yields null. The finally block
     * closes the cursor on every path.
     */
    private static CallLogEntry queryCallDetails(Context context, Uri uri) {
        Cursor callCursor = null;
        try {
            callCursor = context.getContentResolver().query(uri,
                    null, null, null, null);
            if (callCursor == null || !callCursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: " + uri);
            }

            final String number = callCursor.getString(
                    callCursor.getColumnIndex(Calls.NUMBER));

            PhoneAccountHandle accountHandle = PhoneAccountUtils.createHandle(null, null);

            ContactInfoLookup contactInfoHelper = new ContactInfoLookup(context, CallsSetup.getCurrentCountryIso(context));

            // Fetch contact details for the number.
            ContactInfo contactInfo = PhoneNumberUtils2.isValidNumber(number, 1) ?
                    contactInfoHelper.lookupByNumber(number, "") : ContactInfo.EMPTY;

            // A null lookup result is replaced by ContactInfo.EMPTY so the field copies below
            // never dereference null, and the formatted number then falls back to an empty string.
            // The lookup is skipped entirely for numbers that isValidNumber rejects.
            final String formattedNumber;
            if (contactInfo != null) {
                formattedNumber = contactInfo.formattedNumber;
            } else {
                contactInfo = ContactInfo.EMPTY;
                formattedNumber = "";
            }
            CallLogEntry entry = new CallLogEntry(context, number, 1, formattedNumber);
            entry.phoneAccount = accountHandle;
            entry.lookupUri = contactInfo.lookupUri;
            entry.name = contactInfo.name;
            entry.label = contactInfo.label;
            entry.type = contactInfo.type;
            entry.photoId = contactInfo.photoId;
            entry.normalizedNumber = contactInfo.normalizedNumber;
            entry.photoUri = contactInfo.photoUri;
            // A single row records only one call type, so callTypes is a one-element array;
            // CallLogListItemHelper reads its first element to choose the description.
            entry.callTypes = new int[]{callCursor.getInt(callCursor.getColumnIndex(Calls.TYPE))};
            entry.date = callCursor.getLong(callCursor.getColumnIndex(Calls.DATE));
            entry.duration = callCursor.getLong(callCursor.getColumnIndex(Calls.DURATION));

            if (TextUtils.isEmpty("")) {
                CallsSetup.init(context);
            }
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (callCursor != null) {
                callCursor.close();
            }
        }
        return null;
    }

    /**
     * Called only while taskRunner is still null.
     */
    private static void initTaskRunner() {
        taskRunner = CallManagerProvider.getTaskRunner();
    }

}
