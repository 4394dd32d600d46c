/*
 * Sorts address strings by format alone; neither check looks at contacts or the network. A null or
 * empty string is never a phone number or a short code.
 */
package com.prinono.callfree.calllog.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

/**
 * Tells phone numbers and short codes from names and e-mail addresses.
 */
public final class PhoneNumberChecker {

    private PhoneNumberChecker() {
    }

    public static boolean isPhoneNumber(String number) {
        // Patterns.PHONE is a loose pattern, and matches() requires the whole string to fit it.
        return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number).matches();
    }

    /**
     * A service short code: 3 to 6 dialable digits and nothing else.
     */
    public static boolean isShortNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Example: "1-2-3" becomes "123", which has length 3 and is all digits, so it returns
        // true. "+123" keeps its "+" after stripping, so it fails isDigitsOnly. "12" is too short.
        String digits = PhoneNumberUtils.stripSeparators(number);
        return digits.length() >= 3 && digits.length() <= 6 && TextUtils.isDigitsOnly(digits);
    }
}
