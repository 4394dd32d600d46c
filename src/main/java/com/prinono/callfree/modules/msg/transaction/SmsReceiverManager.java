/*
 * Each broadcast is copied into an explicit intent for SmsReceiverService and started through
 * startService, which first takes one shared wake lock. The service calls finishStartingService
 * for each start id, and the lock is released only when that start was the service's latest. Both
 * methods synchronize on the same static object, so acquiring and releasing never interleave.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prinono.callfree.util.ServiceStarter;

/**
 * Receives the transaction broadcasts (SEND_MESSAGE, MESSAGE_SENT, SEND_MESSAGE_DONE,
 * SEND_CLEAR_LIST) and hands each to SmsReceiverService, holding a wake lock until the service has
 * handled it.
 */
public class SmsReceiverManager extends BroadcastReceiver {

    private static final Object lock = new Object();
    private static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying keeps the action, data and extras, so the service sees the broadcast as it was
        // sent.
        Intent service = new Intent(intent);
        service.setClass(context, SmsReceiverService.class);
        startService(context, service, "SmsReceiverManager");
    }

    /**
     * Starts the service intent under a partial wake lock; the service releases it with
     * finishStartingService when it is done with that start.
     */
    public static void startService(Context context, Intent intent, String tag) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsReceiverManager:StartingService");
                // Not reference counted: one release frees the lock however many acquires came
                // before it.
                wakeLock.setReferenceCounted(false);
            }
            // Each start holds the lock for at most 60 000 ms, so it lapses even if the service
            // never reports back.
            wakeLock.acquire(60 * 1000L);
            ServiceStarter.startServiceSafely(context, intent, tag);
        }
    }

    /** Releases the wake lock once the service has no newer start pending. */
    public static void finishStartingService(Service service, int startId) {
        synchronized (lock) {
            // stopSelfResult returns true, and stops the service, only when startId is the latest
            // start. An earlier finish therefore keeps the lock while newer intents are still
            // queued.
            if (wakeLock != null && service.stopSelfResult(startId) && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
