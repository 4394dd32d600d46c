/*
 * Static wrappers over android.util.Log that take a tag and message; none of them consults
 * isLoggable first.
 */
package com.prinono.callfree.util;

import android.util.Log;

/**
 * Logging stubs: logDebug and logError do nothing; the other methods write to android.util.Log.
 */
public class Logger2 {
    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }

    public static void logInfo(String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Delegates directly to Log.isLoggable; the logging methods here do not check it.
     */
    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
