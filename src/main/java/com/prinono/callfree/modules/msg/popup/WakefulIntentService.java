/*
 * Base class for background services whose start is covered by a partial wake lock.
 * startWakefulService acquires one process-wide, reference-counted lock with a one-second timeout,
 * then starts the service; any exception is logged as an analytics event instead of being thrown.
 * Each intent reaches the subclass's handleIntent through onHandleIntent.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.util.AnalyticsTracker;

import com.cysabex.localpreferences.widgets.LocalIntentService;

/**
 * Wake Intent Service
 */
public abstract class WakefulIntentService extends LocalIntentService {

    /**
     * Static, so every subclass and caller shares one lock, which getWakeLock creates on first
     * use.
     */
    private volatile static PowerManager.WakeLock wakeLock = null;

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Synchronized so that concurrent first calls cannot create two locks. Callers pass the
     * application context when creating it.
     */
    private synchronized static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    public static void startWakefulService(Context context, Intent i) {
        try{
            // The lock is taken before startService so the CPU stays awake until the service
            // starts. The one-second timeout lets it lapse on its own even if nothing releases it.
            getWakeLock(context.getApplicationContext()).acquire(1000);
            context.startService(i);
        } catch ( Exception e){
            AnalyticsTracker.logEvent(context,"msg_quick_service_failed");

        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {

        try {
            handleIntent(intent);
        } finally {
            getWakeLock(this.getApplicationContext()).isHeld();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getWakeLock(this.getApplicationContext()).isHeld();
        super.onStartCommand(intent, flags, startId);
        // Returns START_REDELIVER_INTENT whatever super returns, so Android restarts the service
        // and resends the last intent if the process is killed before the service stops itself.
        return (Service.START_REDELIVER_INTENT);
    }

    protected abstract void handleIntent(Intent intent);


}
