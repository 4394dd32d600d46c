/*
 * Serves the contacts authority from an in-memory SQLite table under Robolectric, so app code that
 * reads contacts sees whatever a test adds. add stores one raw row per number under a new contact
 * id and notifies the contacts URI. query maps the path to a view: CONTACTS gives one row per
 * contact, PHONES one row per number, and phone_lookup matches numbers in Java. onCreate must run
 * before add or query, which install ensures.
 */
package com.prinono.callfree.modules.calling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * The phone's contacts (the system provider Robolectric lacks): contacts with their numbers at
 * contacts, contacts/strequent, data/phones and phone_lookup/NUMBER, with the columns the app reads.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * GROUP BY folds a contact's numbers into one row. Every row has starred 0, so the strequent
     * filter always yields an empty cursor. The lookup key is 'lk' plus the contact id, so contact
     * 3 gets "lk3".
     */
    private static final String CONTACTS = "SELECT contact_id AS _id, name AS display_name, name AS display_name_alt,"
            + " 0 AS contact_presence, NULL AS contact_status, 0 AS photo_id, NULL AS photo_thumb_uri,"
            + " 'lk' || contact_id AS lookup, 0 AS is_user_profile, 0 AS starred FROM raw GROUP BY contact_id";
    /**
     * _id is the raw row id, one per number, while contact_id ties a contact's numbers together;
     * data2 is 2 for every number.
     */
    private static final String PHONES = "SELECT _id, contact_id, name AS display_name, number AS data1, 2 AS data2,"
            + " NULL AS data3, 'lk' || contact_id AS lookup, 0 AS photo_id, NULL AS photo_thumb_uri,"
            + " NULL AS photo_uri FROM raw";
    private SQLiteDatabase db;
    /**
     * Last contact id handed out, starting at 1 on the first add; only a new provider instance
     * restarts it.
     */
    private long contacts;

    static PhoneContacts install() {
        // setupContentProvider creates the provider, runs onCreate and registers it under
        // ContactsContract.AUTHORITY, so resolver queries reach it.
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lasts only as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, contact_id INTEGER, name TEXT, number TEXT)");
        return true;
    }

    /**
     * add("A", "1", "2") then add("B", "3") stores contact 1 twice and contact 2 once, so CONTACTS
     * returns 2 rows and PHONES returns 3. A call with no numbers still uses up an id but stores
     * no row.
     */
    void add(String name, String... numbers) {
        contacts++;
        for (String number : numbers) {
            ContentValues v = new ContentValues();
            v.put("contact_id", contacts);
            v.put("name", name);
            v.put("number", number);
            db.insert("raw", null, v);
        }
        // Cursors from the SQL branch watch this URI, so open lists reload after each add.
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        // Matching uses PhoneNumberUtils.compare, not SQL equality, so this branch scans every
        // PHONES row and ignores selection, args and sort.
        if (path.startsWith("/phone_lookup/")) {
            String[] cols = projection != null ? projection : new String[]{"_id", "display_name", "number", "lookup"};
            MatrixCursor out = new MatrixCursor(cols);
            try (Cursor c = db.rawQuery(PHONES, null)) {
                while (c.moveToNext()) {
                    // Each matching number adds its own row, so a contact with two matching
                    // numbers appears twice.
                    if (PhoneNumberUtils.compare(c.getString(c.getColumnIndex("data1")), uri.getLastPathSegment())) {
                        Object[] row = new Object[cols.length];
                        for (int i = 0; i < cols.length; i++) {
                            // _id reads contact_id, so a match returns the contact's id rather
                            // than the row id, and number reads data1. Names missing from PHONES
                            // give null. For a match on contact 2 named "B", the projection
                            // {"_id", "display_name"} gives {"2", "B"}.
                            int at = c.getColumnIndex("_id".equals(cols[i]) ? "contact_id" : "number".equals(cols[i]) ? "data1" : cols[i]);
                            row[i] = at < 0 ? null : c.getString(at);
                        }
                        out.addRow(row);
                    }
                }
            }
            return out;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The view is wrapped in parentheses as a subquery, so the projection, selection and sort
        // apply to its aliased columns. Every path except data/phones and phone_lookup reads
        // CONTACTS.
        qb.setTables("(" + (path.startsWith("/data/phones") ? PHONES : CONTACTS) + ")");
        Cursor c = qb.query(db, projection, path.startsWith("/contacts/strequent") ? "starred = 1" : selection, args,
                null, null, sort);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver store nothing; rows come only from add.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
