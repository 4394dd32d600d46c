/*
 * Holds what is known about the contact behind a call-log number, filled either by the contacts
 * lookup or from a call-log row. Callers compare instances to decide whether a row must be
 * redrawn, so equals and hashCode both cover every field.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.net.Uri;
import android.text.TextUtils;

/**
 * What is known about the contact behind a call-log number. EMPTY stands for "nothing known".
 */
public class ContactInfo {
    /** Looked up in the device's contacts. */
    public static final int SOURCE_TYPE_CONTACTS = 0;
    /** Read back from the name cached in the call log row. */
    public static final int SOURCE_TYPE_CALL_LOG = 1;

    /**
     * A single shared instance with every field at its default (nulls and zeros). Every caller
     * gets this same object, so its public fields must never be changed.
     */
    public static final ContactInfo EMPTY = new ContactInfo();

    public Uri lookupUri;
    public String name;
    public int type;
    public String label;
    public String number;
    public String formattedNumber;
    public String normalizedNumber;
    public long photoId;
    public Uri photoUri;
    public long contactId;
    /**
     * Holds one of the SOURCE_TYPE_ constants. It takes part in equals, so identical details read
     * from the call log and from contacts count as different.
     */
    public int sourceType;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContactInfo)) {
            return false;
        }
        ContactInfo other = (ContactInfo) obj;
        // TextUtils.equals and the private equal() both treat two nulls as equal, so an unset
        // field matches another unset field.
        return equal(lookupUri, other.lookupUri)
                && TextUtils.equals(name, other.name)
                && type == other.type
                && TextUtils.equals(label, other.label)
                && TextUtils.equals(number, other.number)
                && TextUtils.equals(formattedNumber, other.formattedNumber)
                && TextUtils.equals(normalizedNumber, other.normalizedNumber)
                && photoId == other.photoId
                && equal(photoUri, other.photoUri)
                && contactId == other.contactId
                && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(lookupUri, name, type, label, number, formattedNumber,
                normalizedNumber, photoId, photoUri, contactId, sourceType);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
