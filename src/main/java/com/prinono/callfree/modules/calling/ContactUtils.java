/*
 * Resolves a phone number to a device contact through the PhoneLookup filter. It then loads that
 * contact's photo from the URI the lookup stored in ContactData. Every failure is logged and
 * turned into number-only data or a null photo.
 */
package com.prinono.callfree.modules.calling;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.util.PermissionUtils;

import java.io.InputStream;

/**
 * Looks up the device contact of a call's number and its photo.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    /**
     * Never null: without a match (or the contacts permission) the data holds only the number.
     */
    public static ContactData lookupContactByNumber(Context context, String number) {
        // With an empty number or no read permission, no query is made. The result has a null URI,
        // so getContactPhoto then returns null.
        if (TextUtils.isEmpty(number) || !PermissionUtils.hasReadContactsPermission(context)) {
            return new ContactData(number, null, null);
        }
        // The number is URI-encoded because it is appended as a path segment, and characters such
        // as # or spaces would otherwise break the filter URI.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
            // Only the first match is used when several contacts share the number.
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is PhoneLookup._ID, following the projection order. It is turned into a
                // Contacts content URI for the photo lookup.
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                return new ContactData(number, cursor.getString(1), contactUri);
            }
        } catch (Exception e) {
            Log.w(TAG, "Contact lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ContactData(number, null, null);
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public static Bitmap getContactPhoto(Context context, ContactData data) {
        // No URI means the lookup found no contact, so there is no photo to open.
        if (data == null || data.contactUri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), data.contactUri);
            // A contact with no photo yields a null stream. A stream that cannot be decoded also
            // gives null, from BitmapFactory.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "Contact photo failed", e);
            return null;
        } finally {
            if (in != null) {
                // Any error on close is ignored, because the bitmap has already been decoded by
                // then.
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
