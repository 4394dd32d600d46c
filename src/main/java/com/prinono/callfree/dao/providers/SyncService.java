/*
 * Runs queued sync jobs on a background HandlerThread. onStartCommand turns each id in the
 * db_action list into a message delayed by 500 ms that carries the start id, the intent and a
 * bundle of condition extras. SyncHandler maps id 1001 to a sync from GoogleSmsSync into
 * MessageSyncProvider, and id 1002 to the reverse direction. When no 1001 or 1002 message is left
 * queued, it broadcasts SYNC_FINISHED and releases the wake lock held through RecipientResolver
 * for that start id.
 */
package com.prinono.callfree.dao.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.cysabex.localpreferences.widgets.LocalService;
import com.prinono.callfree.dao.providers.google.GoogleSmsSync;
import com.prinono.callfree.dao.providers.local.MessageSyncProvider;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;

import java.util.List;

public class SyncService extends LocalService {
    private volatile boolean firstStart = true;
    private Looper looper;
    private SyncHandler handler;
    private Context context;
    private final IBinder binder = new LocalBinder();
    private long lastSyncTime = 0;
    private int gatheredMsgCount = 0;

    public class LocalBinder extends Binder {
    }

    /**
     * fillIn with FILL_IN_DATA copies the origin intent's data URI and type onto the broadcast,
     * which has none of its own.
     */
    private void broadcastSyncFinished(Intent origin) {
        Intent action = new Intent("android.intent.action.SYNC_FINISHED");
        action.fillIn(origin, Intent.FILL_IN_DATA);
        sendBroadcast(action);
    }

    private void startForegroundCompat() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100001, CallUtils.buildForegroundNotification(this, "sync_service"));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        if (firstStart) {
            startForegroundCompat();
        }
        this.context = this;
        HandlerThread thread = new HandlerThread("PopupService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new SyncHandler(looper);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        looper.quit();
        try {
            stopForeground(true);
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    /**
     * Removing a queued message with the same id before posting makes repeated requests within 500
     * ms collapse into one that uses the latest intent's conditions. Missing extras default to
     * condition_tag 31, condition_action 14 and condition_time 0; thread and address are left out
     * when empty. An intent with no actions releases the wake lock at once, since no message will
     * release it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstStart) {
            startForegroundCompat();
        }
        firstStart = false;
        if (intent != null) {
            List<Integer> list = intent.getIntegerArrayListExtra("db_action");
            if (list != null && list.size() > 0) {
                for (Integer action : list) {
                    handler.removeMessages(action.intValue());
                    int tag = intent.getIntExtra("condition_tag",
                            31);
                    String thread = intent
                            .getStringExtra("condition_thread");
                    String address = intent
                            .getStringExtra("condition_address");
                    long time = intent.getLongExtra("condition_time", 0);
                    int conditin_action = intent
                            .getIntExtra("condition_action",
                                    14);
                    Bundle data = new Bundle();
                    if (!TextUtils.isEmpty(thread)) {
                        data.putString("condition_thread", thread);
                    }
                    if (!TextUtils.isEmpty(address)) {
                        data.putString("condition_address",
                                address);
                    }
                    data.putLong("condition_time", time);
                    data.putInt("condition_tag", tag);
                    data.putInt("condition_action", conditin_action);
                    Message msg = new Message();
                    msg.what = action.intValue();
                    msg.arg1 = startId;
                    msg.obj = intent;
                    msg.setData(data);
                    handler.sendMessageDelayed(msg, 500L);
                }
            } else {
                RecipientResolver.releaseWakeLock(this, startId);
            }
        } else {
            RecipientResolver.releaseWakeLock(this, startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Calls the destination in a fixed order: attach the source, load the conditions bundle, run
     * the sync, then clear the conditions. Any exception is printed and swallowed so the handler
     * thread keeps running. The gathered count and time are written to the data preferences in
     * every case, whether or not a sync ran.
     */
    private void runSync(SyncProvider.QueryHandler source, SyncProvider destination, Bundle data) {
        try {
            System.gc();
            // The sync runs only when the destination reports isSyncAllowed. Otherwise nothing is
            // done, but the preferences below are still written.
            if (destination.isSyncAllowed()) {
                destination.setQueryHandler(source);
                destination.handleResult(data);
                destination.startSync();
                destination.clearConditions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            SharedPreferences.Editor editor = SettingsStore.getInstance().openDataPrefs()
                    .edit();
            editor.putInt("gather_sync_msgs_numbers", gatheredMsgCount);
            editor.putLong("gather_sync_msgs_time", lastSyncTime);
            editor.commit();
        }
    }

    private final class SyncHandler extends Handler {

        public SyncHandler(Looper looper) {
            super(looper);
        }

        /**
         * True when no 1001 or 1002 message is still queued; messages with other ids do not hold
         * back the finish broadcast.
         */
        private boolean hasNoPendingSync() {
            return !hasMessages(1001)
                    && !hasMessages(1002);
        }

        /**
         * The message being handled has already left the queue, so the pending check sees only
         * later requests. Finish reporting uses the intent and start id of the last message
         * handled. Ids other than 1001 and 1002 run no sync but still reach that check.
         */
        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            switch (msg.what) {
                case 1001:
                    runSync(new GoogleSmsSync(context), new MessageSyncProvider(context),
                            msg.getData());
                    break;
                case 1002:
                    runSync(new MessageSyncProvider(context), new GoogleSmsSync(context),
                            msg.getData());
                    break;
                default:
                    break;
            }
            if (hasNoPendingSync()) {
                broadcastSyncFinished(intent);
                RecipientResolver.releaseWakeLock(SyncService.this, startId);
            }
        }
    }
}
