/*
 * Log wrappers under the "Mms" tag that format printf-style messages, prefix them with the current
 * thread id, and send them to LinkLogger or Logger2 depending on level.
 */
package com.prinono.callfree.modules.misc;

import android.app.Activity;
import android.util.Log;

import com.prinono.callfree.util.Logger2;

import app.util.LinkLogger;

public class MmsLog {

    public static void logDebug(String format, Object... args){
        LinkLogger.verbose("Mms", formatMessage(format, args));


    }

    public static void logInfo(String format, Object... args){
        Logger2.logInfo("Mms", formatMessage(format, args));

    }

    /**
     * String[] arguments are replaced in the caller's array by bracketed text, so {"a","b"}
     * becomes "[a, b]". The result is prefixed with the thread id, for example "[12] ...".
     */
    private static String formatMessage(String format, Object...args) {
        for (int i = 0; i < args.length; i++) {
            if(args[i] instanceof String[]) {
                args[i] = arrayToString((String[]) args[i]);
            }
        }
        String string = String.format(format, args);
        return "[" + Thread.currentThread().getId() + "] " + string;
    }

    private static String arrayToString(String[] string) {
        if (string.length == 0) {
            return "[]";
        }
        StringBuilder buffer = new StringBuilder("[");
        for (int i = 0, length = string.length - 1; i < length; i++) {
            buffer.append(string[i]);
            buffer.append(", ");
        }
        buffer.append(string[string.length - 1]).append("]");
        return buffer.toString();
    }

    /**
     * Logged at debug level with the caller's stack trace.
     */
    public static void trace(String message) {
        // Passing the message as a "%s" argument keeps any % it contains from being parsed as a
        // format.
        LinkLogger.verbose("Mms", formatMessage("%s", message) + "\n" + Log.getStackTraceString(new Throwable()));
    }

    public static void logError(String format, Object... args) {
        LinkLogger.warn("Mms", formatMessage(format, args));

    }

    public static void logWarningWithTrace(String format,Activity activity) {

        // The text is logged without formatting; the new RuntimeException supplies the stack
        // trace.
        Logger2.logError("Mms", "WARNING!!!! " + format, new RuntimeException());
    }
}
