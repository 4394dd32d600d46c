/*
 * Classifies characters as dial-pad keys or key letters, and strips a number down to its keys. The
 * single DEFAULT instance serves both the static normalizer and callers such as SearchFilter.
 */
package com.prinono.callfree.modules.dial.helper;

/**
 * The characters of the dial pad: the keys 0-9, *, # and +, and the Latin letters printed on keys
 * 2-9.
 */
public class DialpadCharMap {
    private static final DialpadCharMap DEFAULT = new DialpadCharMap();

    public static DialpadCharMap getDefault() {
        return DEFAULT;
    }

    /** A key of the dial pad. */
    public boolean isDialpadNumericChar(char ch) {
        return (ch >= '0' && ch <= '9') || ch == '*' || ch == '#' || ch == '+';
    }

    /** A key, or a letter printed on one. */
    public boolean isDialpadChar(char ch) {
        // Only ASCII letters in either case pass; accented and non-Latin letters are rejected.
        return isDialpadNumericChar(ch) || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /**
     * Keeps only the dial-pad keys of a number: "+1 (555) 010-9999" gives "+15550109999".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            // A null number gives an empty string, so the result is never null.
            return "";
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char ch = number.charAt(i);
            if (DEFAULT.isDialpadNumericChar(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
