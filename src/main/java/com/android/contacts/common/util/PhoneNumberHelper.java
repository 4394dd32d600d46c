/*
 * One string check that tells SIP addresses from phone numbers; null counts as not a SIP address.
 */
package com.android.contacts.common.util;

/**
 * Phone number helpers.
 */
public final class PhoneNumberHelper {

    private PhoneNumberHelper() {
    }

    /**
     * Whether the "number" is a SIP address (has an "@", possibly escaped as "%40") rather than a
     * phone number.
     */
    public static boolean isUriNumber(String number) {
        return number != null && (number.contains("@") || number.contains("%40"));
    }
}
