/*
 * Loads dialer search results in the background as a Cursor. setQuery stores a normalized query
 * and a SearchFilter, which loadInBackground passes to search. search reads phone contacts and
 * then the call log, skips repeated name and number pairs, and keeps matching rows as ContactItem
 * objects, which are then copied into a MatrixCursor. deliverResult, onStartLoading, onReset and
 * onCanceled together keep at most one delivered cursor in lastResult and close any cursor that is
 * replaced or discarded.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Directory;
import android.text.TextUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.dao.providers.local.LocalDatabaseHelper;
import com.prinono.callfree.modules.dial.ContactItem;
import com.prinono.callfree.modules.dial.helper.DialpadCharMap;
import com.prinono.callfree.modules.dial.helper.IntentLauncher;
import com.prinono.callfree.modules.dial.helper.SearchFilter;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContactsSearchLoader extends AsyncTaskLoader<Cursor> {
    private final String tag = ContactsSearchLoader.class.getSimpleName();
    private SQLiteOpenHelper dbHelper;
    /**
     * Zero-length array used only as a monitor, so concurrent search calls run one at a time.
     */
    private byte[] lock = new byte[0];
    private  String query;

    private final Context context;
    private SearchFilter searchFilter;
    /**
     * The cursor most recently delivered; it is redelivered on start and closed on reset or when
     * replaced.
     */
    private Cursor lastResult;
    private ForceLoadContentObserver observer;

    public ContactsSearchLoader(Context context) {
        super(context);
        this.context = context;
        this.dbHelper = LocalDatabaseHelper.getInstance(getContext());
    }

    /**
     * Case-insensitive substring test: true when the query occurs in the name or in the number,
     * but only if query, name and number are all non-empty. For example, query "an" matches name
     * "Ann", while an empty query matches nothing.
     */
    private boolean matches(String queryObject, String contactName, String phoneNumber) {
        if (!TextUtils.isEmpty(queryObject) && !TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(phoneNumber) && (contactName.toUpperCase().contains(queryObject.toUpperCase()) || phoneNumber.toUpperCase().contains(queryObject.toUpperCase()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Key for skipping repeated search rows; equality and hash use both fields through Guava
     * Objects, which accepts null for either field.
     */
    private class NameNumberPair {
        private final String name;
        private final String number;

        public NameNumberPair(String name, String number) {
            this.name = name;
            this.number = number;
        }

            @Override
            public boolean equals(Object o) {
                if(this == o) {
                    return true;
                } else if(!(o instanceof ContactsSearchLoader.NameNumberPair)) {
                    return false;
                } else {
                    ContactsSearchLoader.NameNumberPair that = (ContactsSearchLoader.NameNumberPair)o;
                    return com.google.common.base.Objects.equal(this.name, that.name) && com.google.common.base.Objects.equal(this.number, that.number);
                }
            }

            @Override
            public int hashCode() {
                return com.google.common.base.Objects.hashCode(new Object[]{this.name, this.number});
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
    public void setQuery(String query) {
        // The stored query is the normalized form, and search matches against it rather than the
        // raw input.
        this.query = SearchFilter.normalizeQuery(query, DialpadCharMap.getDefault());
        this.searchFilter = new SearchFilter(this.query, DialpadCharMap.getDefault());
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            closeCursor(data);
        } else {
            // The new cursor is stored and handed on before the old one is closed.
            Cursor oldCursor = lastResult;
            lastResult = data;

            if (observer == null) {
                observer = new ForceLoadContentObserver();
            }

            if (isStarted()) {
                super.deliverResult(data);
            }

            // onStartLoading can redeliver the same cursor, so the old one is closed only when a
            // different cursor replaced it.
            if (oldCursor != null && oldCursor != data) {
                closeCursor(oldCursor);
            }
        }
    }

    public ArrayList<ContactItem> search(String queryObject, SearchFilter filter) {

        synchronized (lock) {

            dbHelper.getReadableDatabase();
            ArrayList<ContactItem> contacts;

            String pattern = queryObject + "%";
            contacts = com.google.common.collect.Lists.newArrayList();
            String curY = Long.toString(System.currentTimeMillis());


            // Shared by both passes, so a call log row with the same name and number as a contact
            // row is skipped.
            Set<NameNumberPair> duplicates = new HashSet<NameNumberPair>();
            Cursor c = null;

            try {
                ArrayList<String> excludePhoneNumbers = new ArrayList<String>();
                // Without contacts permission c stays null, and then the whole method returns
                // null, with neither contacts nor call log searched.
                if (PermissionUtils.hasReadContactsPermission(context)) {

                    Uri uri = Phone.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter(
                                    ContactsContract.DIRECTORY_PARAM_KEY,
                                    String.valueOf(Directory.DEFAULT))
                            .build();

                    c = context.getContentResolver().query(
                            uri,
                            null,
                            null,
                            null,
                            null);
                }
            } catch (Exception e) {
                Log.w(tag, " SQLiteException happens when open Contact db.");
            }

            if (c != null) {


                try {
                    while (c.moveToNext()) {
                        String phone = CursorUtils.getString(c, Phone.NUMBER);
                        // An empty number becomes "0" before normalizing, so normalizeNumber
                        // always receives a non-empty string.
                        if (TextUtils.isEmpty(phone)) {
                            phone = "0";
                        }

                        String lookupKey = CursorUtils.getString(c,
                                ContactsContract.Contacts.LOOKUP_KEY);
                        String disName = CursorUtils.getString(c, ContactsContract.Contacts.DISPLAY_NAME);
                        long rid = CursorUtils.getLong(c, Phone._ID);
                        long cid = CursorUtils.getLong(c, Phone.CONTACT_ID);
                        long imageId = CursorUtils.getLong(c, Contactables.PHOTO_ID);

                        phone = DialpadCharMap.normalizeNumber(phone);
                        // Whitespace is removed so numbers that differ only in spacing compare
                        // equal, both when skipping repeats and when matching.
                        String noSpaceNumber = phone.replaceAll("\\s*", "");

                        NameNumberPair pair = new NameNumberPair(disName, noSpaceNumber);
                        if (duplicates.contains(pair)) {
                            continue;
                        }
                        duplicates.add(pair);
                        // Contacts join the results only on a match, so an empty query yields no
                        // contact rows.
                        boolean result = matches(queryObject, disName, noSpaceNumber);
                        if (result) {
                            contacts.add(new ContactItem(rid, cid, disName, noSpaceNumber, lookupKey, imageId));
                        }
                    }

                } catch (Exception e)  {
                    e.printStackTrace();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                ArrayList<String> callLogPhone = new ArrayList<String>();
                Uri uri = CallLogManager.CALL_LOG_URI;
                Cursor callLog = null;

                try {
                    // Rows come newest first, so the row kept for a number is its most recent
                    // call.
                    callLog = context.getContentResolver().query(
                            uri, null, null, null,
                            CallLog.Calls.DATE + " DESC");

                    if (callLog != null) {

                        while (callLog.moveToNext()) {
                            String number = callLog.getString(callLog
                                    .getColumnIndex(CallLog.Calls.NUMBER));
                            String name = IntentLauncher.lookupName(context,
                                    number);
                            // Numbers with no contact name get one fixed placeholder name from
                            // resources, so several such numbers differ only by number.
                            if (TextUtils.isEmpty(name)) {
                                Context context = this.context;
                                name = context.getResources().getString(R.string.incoming_number_contact_name);
                            }
                            String noSpaceNumber = number.replaceAll("\\s*", "");

                            NameNumberPair pair = new NameNumberPair(name, noSpaceNumber);
                            if (duplicates.contains(pair)) {
                                continue;
                            }
                            duplicates.add(pair);
                            // A second filter on the number alone: once a number is kept, later
                            // calls to it are dropped even under a different name.
                            if (callLogPhone.size() > 0 && callLogPhone.contains(noSpaceNumber)) {
                                continue;
                            }
                            callLogPhone.add(noSpaceNumber);

                            // Unlike the contact pass, an empty query keeps every distinct call
                            // log number.
                            if (!TextUtils.isEmpty(queryObject)) {
                                if (matches(queryObject, name, noSpaceNumber)) {
                                    // Call log rows have no row or contact id, so both ids are the
                                    // 1-based count of numbers kept so far; the third distinct
                                    // number gets 3. The lookup key is empty and the photo id is
                                    // 0.
                                    contacts.add(new ContactItem(callLogPhone.size(), callLogPhone.size(), name,
                                            noSpaceNumber, "", 0));
                                }
                            } else {
                                contacts.add(new ContactItem(callLogPhone.size(), callLogPhone.size(), name,
                                        noSpaceNumber, "", 0));
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if (callLog != null) {
                        callLog.close();
                    }
                }
                return contacts;
            }
            return null;
        }
    }


    @Override
    public Cursor loadInBackground() {

        // search returns null when no contacts cursor could be opened, and the loader then
        // delivers null.
        ArrayList<ContactItem> contacts = search(query, searchFilter);
        if (contacts == null) {
            return null;
        }

        String[] columns = CallLogListAdapter.PhoneQuery.PROJECTION_PRIMARY;

        MatrixCursor cursor = new MatrixCursor(columns);

        // One argument array is reused for every row, since MatrixCursor.addRow copies the values
        // it is given. Columns 1 and 2 are never written and stay null in every row.
        Object[] args = new Object[columns.length];
        for (ContactItem c : contacts) {

            args[0] = c.id;
            args[3] = c.number;
            args[4] = c.contactId;
            args[5] = c.lookupKey;
            args[6] = c.photoId;
            args[7] = c.name;

            cursor.addRow(args);
        }
        return cursor;
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);

        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // The canceled result was never delivered, so it is closed here.
        closeCursor(cursor);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // Releases the last delivered cursor; after reset, deliverResult closes new data instead
        // of keeping it.
        if (lastResult != null) {
            closeCursor(lastResult);
            lastResult = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered at once with no new load; forceLoad runs only when there
        // is no cached result.
        if (lastResult != null) {
            deliverResult(lastResult);
        }
        if (lastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any running load; a canceled result reaches onCanceled and is closed
        // there.
        cancelLoad();
    }
}
