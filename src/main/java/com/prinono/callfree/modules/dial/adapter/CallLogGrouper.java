/*
 * Walks a call-log cursor once and tells a listener which rows belong together: consecutive rows
 * whose numbers match form a run, and every row is tagged with a day bucket relative to now. The
 * listener hears onGroupingStarted first, then onItemGrouped for each row in cursor order.
 * onGroupMarked arrives for each run of two or more rows as soon as that run ends. An empty cursor
 * produces no callbacks at all.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.format.Time;

/**
 *Group call log records
 *
 */
public class CallLogGrouper {
    private final CallLogGroupListener listener;
    /**
     * One static Time object, reused by every grouper as scratch space for getDayDifference.
     */
    private final static Time sharedTime = new Time();

    public CallLogGrouper(CallLogGroupListener listener) {
        this.listener = listener;
    }

    private void markGroup(int start, int count) {
        listener.onGroupMarked(start, count, false);
    }

    /**
     * Buckets a timestamp by its day difference from compareTo: 0 for the same day, 1 for one day
     * apart, and 2 for anything else, including larger or negative differences.
     */
    private int dateGroupOf(long dateMillis, long compareTo) {
        switch (com.android.contacts.common.util.DateUtils.getDayDifference(sharedTime, dateMillis, compareTo)) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Only the first row of each run gets its own day bucket; later matching rows reuse it, so a
     * run that crosses midnight stays in one bucket. Trace for numbers A, A, B: at row 1 the
     * numbers match and groupSize becomes 2; at row 2 the number changes, so markGroup(2 - 2, 2)
     * marks rows 0-1 and groupSize resets to 1. For A, B, B the last run is closed after the loop
     * with markGroup(3 - 2, 2).
     */
    public void group(Cursor cursor) {
        int count = cursor.getCount();
        if (count != 0) {
            this.listener.onGroupingStarted();
            // i stays 1. It serves as both the per-row increment and the threshold, so a run is
            // marked only when it has more than one row.
            int i = 1;
            int groupSize = 1;
            long now = System.currentTimeMillis();
            cursor.moveToFirst();
            String currentNumber = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
            int currentCallType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
            // Despite its name, this holds the row's _ID, which is the value onItemGrouped
            // receives.
            long numberHash = cursor.getLong(cursor.getColumnIndex(Calls._ID));
            int dateGroup = dateGroupOf(date, now);
            this.listener.onItemGrouped(numberHash, dateGroup);
            String number;
            while (cursor.moveToNext()) {
                number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));

                currentCallType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
                boolean match = isSameNumber(currentNumber, number);
                numberHash = (long) cursor.getLong(cursor.getColumnIndex(Calls._ID));
                long date1= cursor.getLong(cursor.getColumnIndex(Calls.DATE));
                if (match) {
                    groupSize += i;
                } else {
                    currentNumber = number;
                    dateGroup = dateGroupOf(date1, now);
                    if (groupSize > i) {
                        // The cursor already sits on the first row of the new run, so subtracting
                        // the old run's size gives the old run's first position.
                        markGroup(cursor.getPosition() - groupSize, groupSize);
                    }
                    groupSize = 1;
                }
                this.listener.onItemGrouped(numberHash, dateGroup);
            }
            if (groupSize > i) {
                markGroup(count - groupSize, groupSize);
            }
        }
    }

    boolean sameAddress(String string1, String string2) {
        if (string1 == null || string2 == null) {
            return string1 == string2;
        } else {
            int atPos1 = string1.indexOf('@');
            String postAddress1 = "";
            if (atPos1 != -1) {
                postAddress1 = string1.substring(atPos1);
                string1 = string1.substring(0, atPos1);
            }
            int atPos2 = string2.indexOf('@');
            String postAddress2 = "";
            if (atPos2 != -1) {
                postAddress2 = string2.substring(atPos2);
                string2 = string2.substring(0, atPos2);
            }
            if (string1.equals(string2) && postAddress1.equalsIgnoreCase(postAddress2)) {
                return true;
            }
            return false;
        }
    }

    /**
     * When either side is a SIP address, the address comparison is used; otherwise
     * PhoneNumberUtils.compare decides.
     */
    boolean isSameNumber(String i1, String i2) {
        if (com.android.contacts.common.util.PhoneNumberHelper.isUriNumber(i1) || com.android.contacts.common.util.PhoneNumberHelper.isUriNumber(i2)) {
            return sameAddress(i1, i2);
        }
        return PhoneNumberUtils.compare(i1, i2);
    }

    public interface CallLogGroupListener {

        void onGroupMarked(int startPosition, int size, boolean expanded);

        void onGroupingStarted();

        void onItemGrouped(long rowId, int dateGroup);
    }
}
