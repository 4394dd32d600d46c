/*
 * Runs doInBackground on a pool thread and delivers the outcome on the main thread.
 * AsyncTaskThreadPool sets the params and Future and then calls runInBackground. cancel sets an
 * atomic flag and cancels that Future. Whenever runInBackground runs, the main thread later gets
 * either onCancelled or onPostExecute, chosen by the flag at delivery time.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A background task run on an {@link AsyncTaskThreadPool}: doInBackground runs on a pool thread,
 * onPostExecute on the main thread unless the task was cancelled first.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    /**
     * A single main-looper handler is shared by all tasks for delivery.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile Future<?> future;
    private Params[] params;

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Marks the task cancelled so its result is dropped; a running doInBackground is interrupted
     * when mayInterruptIfRunning is true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean first = cancelled.compareAndSet(false, true);
        // Read once from the volatile field. If the pool has not stored the Future yet, only the
        // flag is set, and that still drops the result.
        Future<?> f = future;
        if (f != null) {
            f.cancel(mayInterruptIfRunning);
        }
        return first;
    }

    @SafeVarargs
    final void setParams(Params... params) {
        this.params = params;
    }

    void setFuture(Future<?> future) {
        this.future = future;
    }

    /**
     * Body run on the pool thread.
     */
    final void runInBackground() {
        if (isCancelled()) {
            postCancelled();
            return;
        }
        final Result result = doInBackground(params);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, so a cancel that lands after doInBackground
                // finished still suppresses onPostExecute.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    private void postCancelled() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onCancelled();
            }
        });
    }
}
