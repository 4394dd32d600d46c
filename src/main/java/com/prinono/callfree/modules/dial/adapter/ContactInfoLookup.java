/*
 * Turns a phone number into a ContactInfo by querying the contacts provider's phone lookup. Even
 * when no contact matches, it builds a formatted display number, an E.164 normalized number and a
 * lookup uri. fromCursor reads what a call-log row cached, while lookupByNumber gives the fresh
 * result that ContactInfoCache compares against it. isReportable builds on the same lookup, and
 * lookupKeyFromUri pulls the key back out of a contact lookup uri. The country iso given to the
 * constructor is the fallback when a caller passes none.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.util.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Finds the device contact behind a call-log number and formats the number for display.
 */
public class ContactInfoLookup {
    private static final String TAG = "ContactInfoLookup";

    /**
     * Order matters here: lookupByNumber reads the cursor by index 0 to 8 in exactly this order. A
     * column added or moved here must be matched there.
     */
    private static final String[] PHONE_LOOKUP_PROJECTION = new String[]{
            PhoneLookup._ID,
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup.NUMBER,
            PhoneLookup.NORMALIZED_NUMBER,
            PhoneLookup.PHOTO_ID,
            PhoneLookup.PHOTO_URI,
            PhoneLookup.LOOKUP_KEY,
    };

    private final Context context;
    /**
     * Used in place of an empty countryIso. If this is also null, the number is neither formatted
     * nor converted to E.164.
     */
    private final String currentCountryIso;

    public ContactInfoLookup(Context context, String currentCountryIso) {
        this.context = context;
        this.currentCountryIso = currentCountryIso;
    }

    /**
     * The contact details cached in a row of the app's call log (name, lookup uri, number).
     */
    public static ContactInfo fromCursor(Cursor cursor) {
        ContactInfo info = new ContactInfo();
        info.number = getString(cursor, CallLogManager.NUMBER);
        info.name = getString(cursor, CallLogManager.NAME);
        String lookupUri = getString(cursor, CallLogManager.LOOKUP_URI);
        // A missing or empty column leaves lookupUri null, so callers only need a null check.
        info.lookupUri = TextUtils.isEmpty(lookupUri) ? null : Uri.parse(lookupUri);
        info.sourceType = ContactInfo.SOURCE_TYPE_CALL_LOG;
        return info;
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks. That case returns null instead of
     * throwing, so a call-log query without the column still works.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * The lookup key of a contact lookup uri (content://com.android.contacts/contacts/lookup/KEY/ID),
     * or null for any other uri, such as an encoded one for an unsaved number.
     */
    public static String lookupKeyFromUri(Uri lookupUri) {
        if (lookupUri == null || isEncodedUri(lookupUri)) {
            return null;
        }
        List<String> segments = lookupUri.getPathSegments();
        if (segments.size() < 3 || !"lookup".equals(segments.get(1))) {
            return null;
        }
        return Uri.encode(segments.get(2));
    }

    private static boolean isEncodedUri(Uri uri) {
        // encodedContactUri ends its path with encoded and puts its data in the fragment, so the
        // last path segment is enough to recognise those uris.
        return "encoded".equals(uri.getLastPathSegment());
    }

    /**
     * Only directory sources know businesses; the device contacts and the call log don't.
     */
    public boolean isBusiness(int sourceType) {
        // Any value other than the two constants counts as a business, including an unknown one.
        return sourceType != ContactInfo.SOURCE_TYPE_CONTACTS && sourceType != ContactInfo.SOURCE_TYPE_CALL_LOG;
    }

    /**
     * A number can be reported when it is a real number that is none of the user's contacts.
     */
    public boolean isReportable(String normalizedNumber, String countryIso) {
        if (TextUtils.isEmpty(normalizedNumber) || isVoicemailNumber(normalizedNumber)) {
            return false;
        }
        // A null result (failed query) is not reportable. No match, or no contacts permission,
        // gives an entry without a name, and that empty name is what makes the number reportable.
        ContactInfo info = lookupByNumber(normalizedNumber, countryIso);
        return info != null && TextUtils.isEmpty(info.name);
    }

    public boolean isVoicemailNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        try {
            // Reading the voicemail number can need phone permission, so a SecurityException is
            // treated as not voicemail.
            return PhoneNumberUtils.isVoiceMailNumber(number);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The contact with this number, or, when there is none (or no contacts permission), an entry
     * with just the formatted number and an encoded lookup uri for creating the contact. Null if
     * the contacts query failed.
     */
    public ContactInfo lookupByNumber(String number, String countryIso) {
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = currentCountryIso;
        }
        ContactInfo info = null;
        if (PermissionUtils.hasReadContactsPermission(context)) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, PHONE_LOOKUP_PROJECTION, null, null, null);
                if (cursor == null) {
                    // A null cursor returns null, which makes ContactInfoCache.process store
                    // nothing for this number.
                    return null;
                }
                if (cursor.moveToFirst()) {
                    info = new ContactInfo();
                    info.contactId = cursor.getLong(0);
                    info.name = cursor.getString(1);
                    info.type = cursor.getInt(2);
                    info.label = cursor.getString(3);
                    info.number = cursor.getString(4);
                    info.normalizedNumber = cursor.getString(5);
                    info.photoId = cursor.getLong(6);
                    String photoUri = cursor.getString(7);
                    info.photoUri = TextUtils.isEmpty(photoUri) ? null : Uri.parse(photoUri);
                    info.lookupUri = ContactsContract.Contacts.getLookupUri(info.contactId, cursor.getString(8));
                    info.sourceType = ContactInfo.SOURCE_TYPE_CONTACTS;
                }
            } catch (Exception e) {
                Log.w(TAG, "Contact lookup failed", e);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached on no match or without permission. The entry has only the raw number and a null
        // name.
        if (info == null) {
            info = new ContactInfo();
            info.number = number;
            info.sourceType = ContactInfo.SOURCE_TYPE_CONTACTS;
        }
        // Runs for both a match and the fallback. The provider's normalized number, when present,
        // guides the formatter.
        info.formattedNumber = formatNumber(number, info.normalizedNumber, countryIso);
        if (TextUtils.isEmpty(info.normalizedNumber)) {
            // Filled only when the contact gave no normalized number. formatNumberToE164 returns
            // null for a number it cannot parse.
            info.normalizedNumber = countryIso == null ? null : PhoneNumberUtils.formatNumberToE164(number, countryIso);
        }
        if (info.lookupUri == null) {
            // A number with no contact still gets a uri, one that carries its formatted number as
            // display name along with the raw number.
            info.lookupUri = encodedContactUri(info.formattedNumber, number);
        }
        return info;
    }

    private static String formatNumber(String number, String normalizedNumber, String countryIso) {
        // Without a number or a country there is nothing to format, so the input comes back
        // unchanged.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(countryIso)) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, normalizedNumber, countryIso);
        // For example, with country US, 6505550100 may come back as (650) 555-0100. An empty or
        // null result falls back to the raw number.
        return TextUtils.isEmpty(formatted) ? number : formatted;
    }

    /**
     * A lookup uri that carries the name and number of a contact not yet saved.
     */
    private static Uri encodedContactUri(String displayName, String number) {
        try {
            JSONObject phone = new JSONObject();
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            JSONObject contact = new JSONObject();
            contact.put(ContactsContract.Contacts.DISPLAY_NAME, displayName);
            contact.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
            // Produces CONTENT_LOOKUP_URI/encoded#{json}, which isEncodedUri recognises by its
            // last path segment.
            return ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon()
                    .appendPath("encoded")
                    .encodedFragment(contact.toString())
                    .build();
        } catch (JSONException e) {
            // A failing put yields no uri, so the caller's lookupUri stays null.
            return null;
        }
    }
}
