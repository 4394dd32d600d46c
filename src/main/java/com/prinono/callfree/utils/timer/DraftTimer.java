/*
 * Repeats the task on the main looper: start posts the first tick one interval later, each tick
 * runs the task and reposts itself, and pause clears both the flag and any pending tick.
 */
package com.prinono.callfree.utils.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a draft-saving task every interval on the main thread while started; pause() stops it
 * until start() is called again.
 */
public class DraftTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long intervalMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already dispatched when pause ran sees the cleared flag and neither runs the
            // task nor reschedules.
            if (!running) {
                return;
            }
            task.run();
            handler.postDelayed(this, intervalMillis);
        }
    };

    public DraftTimer(Runnable task, long intervalMillis) {
        this.task = task;
        this.intervalMillis = intervalMillis;
    }

    public void start() {
        // Repeated start calls while running do not stack extra ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, intervalMillis);
        }
    }

    public void pause() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
