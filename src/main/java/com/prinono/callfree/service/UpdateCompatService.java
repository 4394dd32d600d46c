/*
 * Runs a one-time data migration in the background when a start intent names UpdateCompatReceiver
 * as its source. The work runs on a private HandlerThread: if neither of two preference flags is
 * set, the handler deletes and reinitializes the rate database. It then records both flags,
 * commits them, ends its thread and stops the service. On Android O and later, each start is
 * promoted to the foreground with a notification.
 */
package com.prinono.callfree.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.cysabex.localpreferences.widgets.LocalService;
import com.prinono.callfree.dao.data.RateDataManager;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;

public class UpdateCompatService extends LocalService {

    /**
     * These preference keys persist across runs. Once updateCompatInfoKey is true, a later message
     * will not clear the rate data again.
     */
    public static String updateCompatInfoKey = "pref_update_compat_info";
    public static String clearCallRateFileKey = "pref_clear_call_rate_file";

    /**
     * onCreate runs before the first onStartCommand, so this flag lets each start be promoted
     * exactly once.
     */
    private volatile boolean firstStart = true;
    private UpdateCompatHandler handler;
    private Looper looper;

    /**
     * Deletes the existing rate database and immediately sets up a fresh one through the same
     * singleton.
     */
    private void clearCallRateData() {
        RateDataManager.getInstance().deleteRateDb(true);
        RateDataManager.getInstance().initialize();
    }

    /**
     * Binding is not offered; the service works only through start intents.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private void promoteToForeground() {
        try {
            // Promotion happens only from Android O on; on earlier versions the service simply
            // runs in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100001,
                        CallUtils.buildForegroundNotification(this,
                                "update_compat_service"));
            }
        } catch (Exception e) {
            // Never crash startup over foreground promotion.
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        if (firstStart) {
            promoteToForeground();
        }
        // Background priority keeps the database work off the main thread; the looper from this
        // thread drives the handler.
        HandlerThread thread =
                new HandlerThread("UpdateCompatService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new UpdateCompatHandler(looper);
    }

    @Override public void onDestroy() {
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable t) {
            // ignore
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // the first start is promoted to foreground in onCreate; later starts are promoted here
        if (!firstStart) {
            promoteToForeground();
        }
        firstStart = false;
        // A null intent leaves nothing to schedule; START_NOT_STICKY asks the system not to
        // recreate the service with a null intent after it is killed.
        if (intent == null) return START_NOT_STICKY;

        String from = intent.getStringExtra("from_page");
        // The emptiness check keeps a missing extra from reaching equals. Starts from any other
        // source do no work.
        if (!TextUtils.isEmpty(from) && from.equals("UpdateCompatReceiver")) {
            // Removing a pending message first means repeated starts queue only one migration run.
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }

        return START_NOT_STICKY;
    }

    private final class UpdateCompatHandler extends Handler {

        SharedPreferences sp;
        SharedPreferences.Editor ed;

        public UpdateCompatHandler(Looper l) {
            super(l);
        }

        @Override public void handleMessage(Message msg) {
            sp = SettingsStore.getInstance().getSettingPrefs();
            ed = sp.edit();
            // Rate data is cleared only if neither flag is set yet. For example, a true
            // clearCallRateFileKey with a false updateCompatInfoKey skips the clear and only sets
            // the second flag.
            if (!sp.getBoolean(updateCompatInfoKey, false)) {
                if (!sp.getBoolean(clearCallRateFileKey, false)) {
                    clearCallRateData();
                    ed.putBoolean(clearCallRateFileKey, true);
                }
            }
            ed.putBoolean(updateCompatInfoKey, true);
            // commit writes synchronously, so the flags are stored before the thread is ended and
            // the service is stopped.
            ed.commit();
            looper.quit();
            UpdateCompatService.this.stopSelf();
        }
    }
}
