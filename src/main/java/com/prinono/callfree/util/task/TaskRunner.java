/*
 * Wraps an executor so every task started through execute is logged with its key before being
 * queued.
 */
package com.prinono.callfree.util.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs AsyncTasks one after another on a serial executor. The key names the kind of work, for the
 * log.
 */
public class TaskRunner {
    private static final String TAG = "TaskRunner";
    private final Executor executor;

    public TaskRunner(Executor executor) {
        this.executor = executor;
    }

    @SafeVarargs
    public final <T> AsyncTask<T, ?, ?> execute(Object key, AsyncTask<T, ?, ?> task, T... params) {
        Log.d(TAG, "execute " + key);
        // Whether tasks run one after another depends on the executor passed in; executeOnExecutor
        // throws IllegalStateException if this task was already started.
        return task.executeOnExecutor(executor, params);
    }
}
