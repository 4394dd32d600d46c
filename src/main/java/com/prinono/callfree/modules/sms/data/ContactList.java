/*
 * Holds an ordered list of Contact entries and converts between them and address strings, number
 * lists, number arrays and display text. The builders turn ';'/','-separated strings, number lists
 * or picker uris into entries through Contact.fromNumber, and they skip blank input.
 * toAddressString joins the numbers with ';' so that fromString can parse them back. The separator
 * field only changes the output of toString, and appendSeparator is the only thing that sets it.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.prinono.callfree.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients of a message or conversation, in order.
 */
public class ContactList extends ArrayList<Contact> {

    /** Separator of toAddressString; fromString also accepts commas. */
    public static final String ADDRESS_SEPARATOR = ";";

    /**
     * Used by toString. It stays ", " until appendSeparator replaces it, and the new value lasts
     * for the life of the list.
     */
    private String separator = ", ";

    public ContactList() {
    }

    /**
     * Parses addresses separated by ';' or ','. Empty parts are dropped; replaceNumber is kept
     * for callers that pass it (a number is always looked up as written).
     */
    public static ContactList fromString(String addresses, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(addresses)) {
            return list;
        }
        // Example: "a; b,,c" splits into "a", " b", "" and "c". Trimming and the empty check then
        // leave three entries: a, b and c.
        for (String part : addresses.split("[;,]")) {
            String number = part.trim();
            if (!TextUtils.isEmpty(number)) {
                list.add(Contact.fromNumber(number, canBlock));
            }
        }
        return list;
    }

    public static ContactList fromNumbers(List<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        if (numbers != null) {
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    list.add(Contact.fromNumber(number.trim(), canBlock));
                }
            }
        }
        return list;
    }

    /**
     * Reads the numbers behind phone data uris (as the contacts multi-picker returns them). Runs
     * provider queries, so call it off the main thread.
     */
    public static ContactList fromParcelables(Parcelable[] uris) {
        ContactList list = new ContactList();
        Context context = ContactInfo.getAppContext();
        // Without an application context there is no resolver, so an empty list is returned and
        // nothing is queried.
        if (uris == null || context == null) {
            return list;
        }
        ContentResolver resolver = context.getContentResolver();
        for (Parcelable p : uris) {
            // Anything that is not a Uri is skipped. Each uri gives at most one number, taken from
            // its first row.
            if (!(p instanceof Uri)) {
                continue;
            }
            Cursor cursor = null;
            try {
                cursor = resolver.query((Uri) p,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String number = cursor.getString(0);
                    if (!TextUtils.isEmpty(number)) {
                        list.add(Contact.fromNumber(number, true));
                    }
                }
            } catch (RuntimeException e) {
                // A failing query for one uri is logged, and the loop goes on with the remaining
                // uris.
                Logger2.logError("ContactList", "cannot read " + p, e);
            } finally {
                // The cursor is closed in finally, so it is released on success, on an empty
                // result and after a caught exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * True as soon as any contact has a null or empty number. An empty list gives false.
     */
    public boolean hasEmptyEntry() {
        for (Contact c : this) {
            if (TextUtils.isEmpty(c.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /** The numbers joined with ';', the form fromString reads back. */
    public String toAddressString() {
        return TextUtils.join(ADDRESS_SEPARATOR, getNumbers());
    }

    /**
     * Gives one number per contact in list order, including null or empty ones, so the index
     * matches the contact's position.
     */
    public List<String> getNumbers() {
        List<String> numbers = new ArrayList<>();
        for (Contact c : this) {
            numbers.add(c.getNumber());
        }
        return numbers;
    }

    public String[] getNumberArray() {
        List<String> numbers = getNumbers();
        return numbers.toArray(new String[numbers.size()]);
    }

    /** Sets the separator formatNames uses and returns the names joined with it. */
    public String appendSeparator(String separator) {
        // The separator is stored before formatting, so later toString calls use the same
        // separator.
        this.separator = separator;
        return formatNames(separator);
    }

    public String formatNames(String separator) {
        List<String> names = new ArrayList<>();
        for (Contact c : this) {
            names.add(c.getDisplayName());
        }
        return TextUtils.join(separator, names);
    }

    @Override
    public String toString() {
        return formatNames(separator);
    }
}
