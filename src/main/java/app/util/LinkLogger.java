/*
 * Static logging facade over android.util.Log. Each level method wraps its tag in a LogTag and
 * hands it to the matching *WithTag method. Only the warn and error paths reach Log, with the
 * caller's "[ file:line ]" placed before the message. Verbose, debug and info return 0 without
 * writing, while exception and log both end in warn. The singleton instance is used only so
 * callerLocation can skip this class's own stack frames.
 */
package app.util;

import android.util.Log;

public final class LinkLogger {
    private static LinkLogger instance;

    /**
     * The printed form is "link_CF" plus the given text, so "Net" prints as "link_CFNet"; Log
     * receives that printed form as its tag.
     */
    public static final class LogTag {
        final String tag;

        public LogTag(String msg) {
            this.tag = msg;
        }

        public String toString() {
            return "link_CF" + this.tag;
        }
    }

    public static String stackTraceString(Throwable th) {
        return Log.getStackTraceString(th);
    }

    public static int verbose(String tag, String msg) {
        return verboseWithTag(new LogTag(tag), msg);
    }

    // Verbose output is switched off; nothing is written.
    public static int verboseWithTag(LogTag tag, String msg) {
        return 0;
    }

    public static int debug(String tag, String msg) {
        return debugWithTag(new LogTag(tag), msg);
    }

    // Debug output is switched off; nothing is written.
    public static int debugWithTag(LogTag tag, String msg) {
        return 0;
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static int info(String tag, String msg) {
        return infoWithTag(new LogTag(tag), msg);
    }

    // Info output is switched off; nothing is written.
    public static int infoWithTag(LogTag tag, String msg) {
        return 0;
    }

    public static int warn(String tag, String msg) {
        return warnWithTag(new LogTag(tag), msg);
    }

    public static int warnWithTag(LogTag tag, String msg) {
        // Returns Log.w's result; when callerLocation finds no frame, the message starts "null -
        // ".
        return Log.w(tag.toString(), callerLocation() + " - " + msg);
    }

    /**
     * A plain log line, written at warn level (the lowest level this facade writes).
     */
    public static int log(String tag, String msg) {
        return warn(tag, msg);
    }

    public static int error(String tag, String msg) {
        return errorWithTag(new LogTag(tag), msg);
    }

    public static int errorWithTag(LogTag tag, String msg) {
        return Log.e(tag.toString(), callerLocation() + " - " + msg);
    }

    public static int exception(String tag, String msg, Throwable e) {
        String name = e.getMessage();
        // A null exception message sends the stack trace to standard error and logs a fixed
        // placeholder instead; warnWithTag then prefixes the caller location a second time.
        if (name == null) {
            e.printStackTrace();
            name = "no exception msg!";
        }
        return warn(tag, callerLocation() + " Excetpion: " + name + " msg: " + msg);
    }

    // File and line of the first stack frame outside Thread and this logger.
    private static String callerLocation() {
        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
        if (stackTraces == null) {
            return null;
        }
        int length = stackTraces.length;
        for (int i = 0; i < length; i++) {
            StackTraceElement ste = stackTraces[i];
            if (!ste.isNativeMethod() && !ste.getClassName().equals(Thread.class.getName()) && !ste.getClassName().equals(getInstance().getClass().getName())) {
                return "[ " + ste.getFileName() + ":" + ste.getLineNumber() + " ]";
            }
        }
        return null;
    }

    public static synchronized LinkLogger getInstance() {
        if (instance == null) {
            instance = new LinkLogger();
        }
        return instance;
    }
}
