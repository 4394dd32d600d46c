/*
 * Formatting helpers for durations, dates and timestamps, plus conversion of text to ISO-8859-1
 * bytes and of a code point to a string.
 */
package app.util;

import com.prinono.callfree.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextUtil {
    private static final String tag = "k";

    /**
     * 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "01:02:05"; 65000 ms gives
     * "01:05" because hours show only when nonzero. A null argument throws on unboxing.
     */
    public static String formatDuration(Long durationMillis) {
        int rest = durationMillis.intValue() / 1000;
        int minutes = 0;
        int hours = 0;
        if (rest >= 60) {
            minutes = rest / 60;
            rest %= 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes %= 60;
        }
        if (hours > 0) {
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(rest);
        }
        return padTwoDigits(minutes) + ":" + padTwoDigits(rest);
    }

    public static String formatDateTime(long dateInMillis) {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(dateInMillis));
    }

    public static String formatDate(long dateInMillis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateInMillis));
    }

    public static String formatTimestamp(long dateInMillis) {
        // Locale.US keeps the digits ASCII; the millisecond count is passed as a Number, which
        // SimpleDateFormat formats as a date.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Long.valueOf(dateInMillis));
    }

    public static byte[] toIso88591Bytes(String rawText) {
        try {
            return rawText.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            Logger2.logError(tag, "ISO_8859_1 must be supported!", e);
            return new byte[0];
        }
    }

    /**
     * Any n below 10, negatives included, gets a leading "0", so 7 gives "07" and -3 gives "0-3".
     */
    public static String padTwoDigits(int n) {
        if (n < 10) {
            return "0" + n;
        }
        return "" + n;
    }

    public static String codePointToString(int codePoint) {
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char) codePoint);
        }
        return new String(Character.toChars(codePoint));
    }
}
