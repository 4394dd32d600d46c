/*
 * Wraps a ThreadPoolExecutor and records each submitted AsyncTaskEx until its run ends, so
 * cancelAllTasks reaches the tasks that are still queued or running. execute stores the params,
 * registers the task and submits it. It then hands the executor's Future back to the task, so
 * cancel can interrupt the task through it.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A small thread pool for {@link AsyncTaskEx} tasks that can cancel everything it was given.
 */
public class AsyncTaskThreadPool {

    private final ThreadPoolExecutor executor;
    /**
     * A synchronized list; copying it must hold its lock, as cancelAllTasks does.
     */
    private final List<AsyncTaskEx<?, ?, ?>> tasks = Collections.synchronizedList(new ArrayList<AsyncTaskEx<?, ?, ?>>());

    /**
     * @param corePoolSize threads kept alive
     * @param maxPoolSize upper bound of threads
     * @param keepAliveSeconds how long an idle thread above the core size lives
     */
    public AsyncTaskThreadPool(int corePoolSize, int maxPoolSize, int keepAliveSeconds) {
        // Math.max keeps the maximum at least the core size, because ThreadPoolExecutor rejects a
        // smaller maximum.
        executor = new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maxPoolSize),
                keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @SafeVarargs
    public final <P> void execute(final AsyncTaskEx<P, ?, ?> task, P... params) {
        if (task == null) {
            return;
        }
        task.setParams(params);
        tasks.add(task);
        task.setFuture(executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    task.runInBackground();
                } finally {
                    // Removal in finally drops the task whether it finished or threw.
                    tasks.remove(task);
                }
            }
        }));
    }

    /**
     * Cancels every task not yet finished.
     */
    public void cancelAllTasks(boolean mayInterruptIfRunning) {
        List<AsyncTaskEx<?, ?, ?>> copy;
        // The list is copied and cleared under the lock, and the tasks are cancelled afterwards
        // outside it.
        synchronized (tasks) {
            copy = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (AsyncTaskEx<?, ?, ?> task : copy) {
            task.cancel(mayInterruptIfRunning);
        }
    }
}
