/*
 * Turns a dialled number into a DigitEntry. It normalizes the number, asks libphonenumber for its
 * region, then picks the line of CallUtils' country list whose dialling code begins the number.
 * Each country line is separated by "#": field 0 holds the flag, field 2 the name and field 3 the
 * dialling code, "+" included.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.prinono.callfree.modules.entity.DigitEntry;

/**
 * Splits a dialled number into its country (from the app's country list) and the rest.
 */
public class PhoneNumbers {

    /**
     * For "+15551234567" gives code "+1", number "5551234567" and the country's flag and name. A
     * number without a recognised country code comes back whole, with empty country fields.
     */
    public static DigitEntry buildDigitEntry(Context context, String number) {
        // Normalizing first means separators and letters do not block the prefix match.
        String digits = PhoneNumberUtils2.normalizeNumber(number);
        DigitEntry entry = new DigitEntry("", digits, "", "");
        // Without a "+" there is no country code to match, so the entry holds just the digits.
        if (context == null || !digits.startsWith("+")) {
            return entry;
        }
        String[] countries = CallUtils.getCountryCodes(context);
        String regionFlag = "";
        try {
            // With a leading "+", a null default region is enough for parsing.
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(digits, null);
            String region = PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed);
            if (region == null) {
                // When no single region claims the number, the main region of its country code is
                // used, so a +1 number still yields the US flag.
                region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(parsed.getCountryCode());
            }
            regionFlag = flagOf(region);
        } catch (NumberParseException e) {
            // fall back to the longest code the number starts with
        }
        // The entry of the number's own region wins; else the longest code the number starts with.
        String[] best = null;
        for (String country : countries) {
            String[] fields = country.split("#");
            if (fields.length < 4 || !digits.startsWith(fields[3])) {
                continue;
            }
            // Several countries can share a code, such as +1. The region's flag picks among them,
            // and the first matching line ends the search.
            if (!TextUtils.isEmpty(regionFlag) && regionFlag.equals(fields[0])) {
                best = fields;
                break;
            }
            // On a tie in length the earlier line is kept.
            if (best == null || fields[3].length() > best[3].length()) {
                best = fields;
            }
        }
        if (best != null) {
            entry.setCode(best[3]);
            // The rest of the number after the code, e.g. "5551234567" for "+15551234567" with
            // code "+1".
            entry.setNumber(digits.substring(best[3].length()));
            entry.setFlagUnicode(best[0]);
            entry.setCountryName(best[2]);
        }
        return entry;
    }

    /** "US" -> the two regional-indicator letters of its flag. */
    private static String flagOf(String region) {
        // "ZZ" is libphonenumber's unknown region, so it gets no flag.
        if (region == null || region.length() != 2 || "ZZ".equals(region)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // Each letter is offset from U+1F1E6, the indicator for 'A', so "US" gives U+1F1FA and
            // U+1F1F8.
            sb.appendCodePoint(0x1F1E6 + Character.toUpperCase(region.charAt(i)) - 'A');
        }
        return sb.toString();
    }
}
