/*
 * Cleans, validates and formats phone numbers in three layers. Character filters (normalizeNumber,
 * toDialable, stripSeparators) never fail. A private parse turns libphonenumber errors into null.
 * The formatters try parse first and fall back to the filtered digits or to the input. Several
 * public names are thin aliases of one another, and the presentation checks work on call log
 * markers rather than on parsing.
 */
package com.prinono.callfree.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number helpers over libphonenumber. Numbers without a leading "+" are read as US numbers,
 * the app's home region.
 */
public class PhoneNumberUtils2 {

    private static final String DEFAULT_REGION = "US";
    /** CallLog.Calls.PRESENTATION_ALLOWED: the number was given by the network. */
    private static final int PRESENTATION_ALLOWED = 1;

    /**
     * Gives null for empty input or when libphonenumber rejects the text; callers treat null as
     * "cannot be read" and fall back. DEFAULT_REGION only matters for numbers without a leading
     * "+".
     */
    private static Phonenumber.PhoneNumber parse(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(number, DEFAULT_REGION);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** Keeps the digits and a leading "+"; letters map to their keypad digits. */
    public static String normalizeNumber(String number) {
        // Null and empty input both give "", never null.
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Character.digit also accepts non-ASCII decimal digits and appends their ASCII value.
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                sb.append(digit);
            } else if (sb.length() == 0 && c == '+') {
                sb.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                return normalizeNumber(android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(number));
            }
        }
        return sb.toString();
    }

    public static String normalize(CharSequence number) {
        return number == null ? "" : normalizeNumber(number.toString());
    }

    /** Drops separators but keeps dial characters (digits, +, *, #, pause and wait). */
    public static String stripSeparators(String number) {
        if (number == null) {
            return null;
        }
        return android.telephony.PhoneNumberUtils.stripSeparators(number);
    }

    /** Keeps only the characters a dialer can send (digits, +, *, #). */
    public static String toDialable(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // Unlike stripSeparators, this also drops the pause and wait characters.
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Drops everything but digits and "+", and a "tel:"/"sms:" style prefix. */
    public static String cleanNumber(String number) {
        if (number == null) {
            return "";
        }
        String s = number.trim();
        // Everything up to the first colon is dropped, so "tel:+1 555-0100" gives "+15550100".
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        return normalizeNumber(s);
    }

    /** The number in E.164 form ("+15551234567") when it can be read, else its digits. */
    public static String formatNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed == null) {
            // Falls back to the normalized digits, so a short code or unparseable text still comes
            // back without separators.
            return normalizeNumber(number);
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * The number for reading: with a country code "+1 555-123-4567"; a local number as the login
     * screens show it, "555-123-4567". A number that cannot be read comes back as given.
     */
    public static String formatPhoneNumber(String number) {
        // Without a "+" the text never reaches libphonenumber. Its digits get a dash after the
        // third and after the sixth digit, so "5551234567" gives "555-123-4567" and "12" stays
        // "12".
        if (number != null && !number.trim().startsWith("+")) {
            String digits = normalizeNumber(number);
            StringBuilder sb = new StringBuilder(digits);
            if (sb.length() > 3) {
                sb.insert(3, '-');
            }
            if (sb.length() > 7) {
                sb.insert(7, '-');
            }
            return sb.toString();
        }
        // Null input reaches this point too and comes back as "".
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed == null) {
            return number == null ? "" : number;
        }
        return PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String format(String number) {
        return formatPhoneNumber(number);
    }

    /** US numbers in their national form ("(555) 123-4567"), others in international form. */
    public static String formatForDisplay(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        if (parsed == null) {
            return number == null ? "" : number;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // Calling equals on the constant also copes with a null region code.
        if (DEFAULT_REGION.equals(util.getRegionCodeForNumber(parsed))) {
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }
        return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /** The E.164 form of a number the user typed, or its digits when it cannot be read. */
    public static String normalizePhoneNumber(String number) {
        return formatNumber(number);
    }

    public static boolean isValidPhoneNumber(String number) {
        Phonenumber.PhoneNumber parsed = parse(number);
        return parsed != null && PhoneNumberUtil.getInstance().isValidNumber(parsed);
    }

    /** What the dialer typed, cleaned to dial characters; "00" is the international prefix. */
    public static String formatDialedNumber(String number) {
        // toDialable returns null only for null input, which becomes "".
        String dialable = toDialable(number);
        if (dialable == null) {
            return "";
        }
        // "0044 20 7946 0000" becomes "+442079460000".
        if (dialable.startsWith("00")) {
            dialable = "+" + dialable.substring(2);
        }
        return dialable;
    }

    /** The E.164 number to call, or "" when the number is not a valid phone number. */
    public static String toCallableNumber(String number) {
        // Validity comes from libphonenumber, so numbers without a "+" are checked as US numbers.
        if (!isValidPhoneNumber(number)) {
            return "";
        }
        return formatNumber(number);
    }

    /** The markers call logs use for a withheld or unknown number. */
    public static boolean isUnknownNumber(CharSequence number) {
        if (TextUtils.isEmpty(number)) {
            return true;
        }
        String s = number.toString();
        // "-1", "-2" and "-3" are taken as withheld-number markers alongside the words; empty and
        // null input also count as unknown.
        return "-1".equals(s) || "-2".equals(s) || "-3".equals(s)
                || "unknown".equalsIgnoreCase(s) || "private".equalsIgnoreCase(s);
    }

    /** A call back is possible: the number was presented and is a real number. */
    public static boolean isValidNumber(CharSequence number, int presentation) {
        // Both conditions must hold: a number that is presented but is one of the markers, such as
        // "private", is still not callable.
        return presentation == PRESENTATION_ALLOWED && !isUnknownNumber(number);
    }

    public static boolean isCallable(CharSequence number, int presentation) {
        return isValidNumber(number, presentation);
    }

    /** SIP addresses and service codes, which cannot be called over the app's number. */
    public static boolean isSpecialNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // An "@" anywhere or a "sip:" prefix marks an address rather than a number.
        if (number.contains("@") || number.startsWith("sip:")) {
            return true;
        }
        String digits = normalizeNumber(number);
        // Service codes are a leading "*", any "#", or fewer than five digits once "+" is removed,
        // so "*67", "611" and "#31#" are all special.
        return number.trim().startsWith("*") || number.contains("#") || digits.replace("+", "").length() < 5;
    }
}
