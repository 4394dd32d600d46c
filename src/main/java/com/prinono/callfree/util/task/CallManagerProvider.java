/*
 * Lazily creates one TaskRunner on AsyncTask's serial executor; synchronized so concurrent first
 * calls still share a single instance.
 */
package com.prinono.callfree.util.task;

import android.os.AsyncTask;

/**
 * Hands out the shared runner for call-log work.
 */
public class CallManagerProvider {
    private static TaskRunner taskRunner;

    public static synchronized TaskRunner getTaskRunner() {
        if (taskRunner == null) {
            taskRunner = new TaskRunner(AsyncTask.SERIAL_EXECUTOR);
        }
        return taskRunner;
    }
}
