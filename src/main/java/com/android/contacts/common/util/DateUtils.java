/*
 * Converts both instants to Julian day numbers, each one using its own GMT offset.
 */
package com.android.contacts.common.util;

import android.text.format.Time;

/**
 * Date helpers of the call log.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The number of calendar days between date1 and date2 in the local time zone, as a
     * non-negative count (0 for the same day, 1 for yesterday or tomorrow). time is a scratch
     * object the caller reuses.
     */
    @SuppressWarnings("deprecation")
    public static int getDayDifference(Time time, long date1, long date2) {
        // Setting time to each date refreshes gmtoff, so a daylight-saving change between the
        // dates shifts neither day count; abs makes the order of the dates irrelevant.
        time.set(date1);
        int startDay = Time.getJulianDay(date1, time.gmtoff);
        time.set(date2);
        int currentDay = Time.getJulianDay(date2, time.gmtoff);
        return Math.abs(currentDay - startDay);
    }
}
