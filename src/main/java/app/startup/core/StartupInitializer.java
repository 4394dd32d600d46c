/*
 * init sets its flag before installing, so a failing install is not attempted again in the same
 * process; the handler gets the application context.
 */
package app.startup.core;

import android.content.Context;

import app.util.CrashHandler;

/**
 * Start-up work of the app process: installs the crash handler, which restarts the app after an
 * uncaught exception. Runs once per process.
 */
public final class StartupInitializer {

    private static boolean initialized;

    private StartupInitializer() {
    }

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        CrashHandler.getInstance().install(context.getApplicationContext());
    }
}
