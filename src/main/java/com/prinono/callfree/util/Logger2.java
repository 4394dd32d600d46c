package com.prinono.callfree.util;

/**
 * Logging stubs; both methods do nothing.
 */
public class Logger2 {
    /**
     * Messages and throwables passed here are discarded and never written anywhere.
     */
    public static void logDebug(String tag, String message) {
    }

    public static void logError(String tag, String message, Throwable throwable) {
    }
}
