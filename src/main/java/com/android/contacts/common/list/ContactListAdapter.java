/*
 * Holds the columns that contact list cursors are queried with; their order defines the indexes
 * used to read those cursors.
 */
package com.android.contacts.common.list;

import android.provider.ContactsContract.Contacts;

/**
 * Contact list queries.
 */
public final class ContactListAdapter {

    private ContactListAdapter() {
    }

    /**
     * The columns of a contact list query, in a fixed order (callers read the id at 0 and the
     * lookup key at 6 by position).
     */
    public static final class ContactQuery {
        private ContactQuery() {
        }

        /**
         * Adding a column at the end keeps existing indexes valid; inserting or reordering shifts
         * positions 0 and 6, which readers use.
         */
        public static final String[] CONTACT_PROJECTION_PRIMARY = new String[]{
                Contacts._ID,                   // 0
                Contacts.DISPLAY_NAME_PRIMARY,  // 1
                Contacts.CONTACT_PRESENCE,      // 2
                Contacts.CONTACT_STATUS,        // 3
                Contacts.PHOTO_ID,              // 4
                Contacts.PHOTO_THUMBNAIL_URI,   // 5
                Contacts.LOOKUP_KEY,            // 6
                Contacts.IS_USER_PROFILE,       // 7
        };
    }
}
