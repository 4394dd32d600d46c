/*
 * Turns start intents into messages handled on a background HandlerThread. onStartCommand maps the
 * intent action to a code in msg.what and copies the code, file, threadid, type and save_local
 * extras into the message data. ServiceHandler acts on msg.what, passes the data code to
 * dispatchAction, and then calls stopSelf with that start id. The four ContentObservers post
 * delayed, coalesced messages to the same handler, so serviceHandler must exist before any of them
 * fires. A sync-all request goes to SyncService through RecipientResolver.
 */
package com.prinono.callfree.dao.providers;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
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
import com.prinono.callfree.util.CallUtils;

import java.util.ArrayList;

import app.util.AnalyticsTracker;

public class ProviderService extends LocalService {
    private volatile boolean firstStart = true;
    private Looper looper;
    private ServiceHandler serviceHandler;

    /**
     * Each observer removes any queued message with its own code and posts a new one 500 ms later,
     * so a burst of changes yields one message 500 ms after the last change. The Handler given to
     * ContentObserver uses the looper of the thread that constructs the service.
     */
    private ContentObserver callLogObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Message msg = serviceHandler.obtainMessage();
            msg.what = 104;
            serviceHandler.removeMessages(104);
            serviceHandler.sendMessageDelayed(msg, 500L);
        }
    };

    private ContentObserver contactObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Message msg = serviceHandler.obtainMessage();
            msg.what = 102;
            serviceHandler.removeMessages(102);
            serviceHandler.sendMessageDelayed(msg, 500L);
        }
    };

    private ContentObserver groupObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            Message msg = serviceHandler.obtainMessage();
            msg.what = 103;
            serviceHandler.removeMessages(103);
            serviceHandler.sendMessageDelayed(msg, 500L);
        }
    };
    /**
     * Same debounce as above. Code 101 is the only observer code ServiceHandler answers, and it
     * answers with a local address change broadcast.
     */
    private ContentObserver myProfileObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            serviceHandler.removeMessages(101);
            Message msg = serviceHandler.obtainMessage();
            msg.what = 101;
            serviceHandler.sendMessageDelayed(msg, 500L);
        }
    };

    public ProviderService() {
    }

    /**
     * The service is promoted to foreground, with notification id 100001, only on Android O and
     * later. Failures are swallowed so that a start never fails here.
     */
    @SuppressWarnings("deprecation")
    private void startForegroundCompat() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100001, CallUtils.buildForegroundNotification(this, "provider_service"));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The intent is passed to RecipientResolver.acquireWakeLock rather than started directly.
     * SyncService later calls RecipientResolver.releaseWakeLock with its start id once no sync
     * message is pending.
     */
    public void startSyncAll(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        // Requests a single 1001 action from SyncService with condition_action 10 and
        // condition_tag 31. Code 4001 travels with the intent to RecipientResolver.
        ArrayList<Integer> arrayIds = new ArrayList<Integer>();
        arrayIds.add(1001);
        intent.putIntegerArrayListExtra("db_action", arrayIds);
        intent.putExtra("condition_action", 10);
        intent.putExtra("condition_tag", 31);
        intent.putExtra("code", 4001);
        RecipientResolver.acquireWakeLock(context, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * firstStart is true when onCreate runs, so the first foreground promotion happens here; later
     * starts promote again in onStartCommand. The handler thread must be running before
     * onStartCommand posts to serviceHandler.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (firstStart) {
            startForegroundCompat();
        }
        HandlerThread thread = new HandlerThread("ProviderService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        initWorkers();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards any queued messages, including debounced observer ones.
        looper.quit();
        releaseWorkers();
        try {
            stopForeground(true);
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    /**
     * msg.what stays 0 when the intent has no action, and actionToCode also gives 0 for unknown
     * actions; ServiceHandler ignores 0 but still dispatches the data code and calls stopSelf.
     * Only positive code and type extras are stored, so the handler sees -1 for missing ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!firstStart) {
            startForegroundCompat();
        }
        firstStart = false;
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                msg.what = actionToCode(intent.getAction());
            }
            String threadid = intent.getStringExtra("threadid");
            Bundle data = new Bundle();
            if (!TextUtils.isEmpty(threadid)) {
                data.putString("threadid", threadid);
            }
            String file = intent.getStringExtra("file");
            if (!TextUtils.isEmpty(file)) {
                data.putString("file", file);
            }
            int code = intent.getIntExtra("code", -1);
            if (code > 0) {
                data.putInt("code", code);
            }
            int type = intent.getIntExtra("type", -1);
            if (type > 0) {
                // Maps type bits 2 and 4 to tag bits 4 and 8.
                int typeTag = (type & 2) == 2 ? 4 : 0;
                typeTag |= (type & 4) == 4 ? 8 : 0;
                // For type 6 both bits are set and the tag is 12. For type 1 neither bit is set
                // and the tag is 0, which is still stored.
                data.putInt("type", typeTag);
            }
            data.putBoolean("save_local",
                    intent.getBooleanExtra("save_local", true));
            msg.setData(data);
        }
        serviceHandler.sendMessage(msg);
        // With START_NOT_STICKY, the system does not restart the service after a process kill just
        // to redeliver this start.
        return START_NOT_STICKY;
    }

    /**
     * Runs after the msg.what switch for every message. Codes 3003 and 3007 call clearPending and
     * then broadcast their restore action with the file value. Code 4001 broadcasts
     * ACTION_SYNC_ALL_DATA with no extra, and other codes, including -1, do nothing.
     */
    private void dispatchAction(int code, String file, String threadid,
                                boolean save_local) {
        switch (code) {
            case 3003: {
                clearPending();
                broadcastAction("com.prinono.callfree.action.ACTION_LOCAL_RESTORE", file);
                break;
            }
            case 3007: {
                clearPending();
                broadcastAction("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE", file);
                break;
            }
            case 4001: {
                sendAction("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA");
                break;
            }
        }
    }

    /**
     * Every broadcast sent here logs the same analytics event, whatever the action. The value
     * extra is attached only when it is non-empty.
     */
    private void broadcastAction(String action, String value) {
        AnalyticsTracker.logEvent(this, "action_insert_system_sms_done");
        Intent i = new Intent(action);
        if (!TextUtils.isEmpty(value)) {
            i.putExtra("action_move_result_value", value);
        }
        sendBroadcast(i);
    }

    private void sendAction(String action) {
        broadcastAction(action, null);
    }

    private void broadcastAddressChange() {
        Intent intent = new Intent("com.prinono.callfree.action.ACTION_LOCAL_ADDRESS_CHANGE");
        sendBroadcast(intent);
    }

    private void initWorkers() {
    }

    private void releaseWorkers() {
    }

    private void clearPending() {
    }

    /**
     * Unmatched actions return 0, which no switch in this service handles.
     */
    private int actionToCode(String action) {
        if ("com.prinono.callfree.action.ACTION_NORMAL_TO_PRIVATE".equals(action)) {
            return 2001;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_NORMAL".equals(action)) {
            return 2003;
        } else if ("com.prinono.callfree.action.ACTION_NORMAL_TO_BLOCKER".equals(action)) {
            return 2005;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_NORMAL".equals(action)) {
            return 2007;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BLOCKER".equals(action)) {
            return 2009;
        } else if ("com.prinono.callfree.action.ACTION_BLOCKER_TO_PRIVATE".equals(action)) {
            return 2011;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_BACKUP".equals(action)) {
            return 3001;
        } else if ("com.prinono.callfree.action.ACTION_LOCAL_RESTORE".equals(action)) {
            return 3003;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_BACKUP".equals(action)) {
            return 3005;
        } else if ("com.prinono.callfree.action.ACTION_GOOGLE_RESTORE".equals(action)) {
            return 3007;
        } else if ("com.prinono.callfree.action.ACTION_BK_TO_PRIVATE".equals(action)) {
            return 2013;
        } else if ("com.prinono.callfree.action.ACTION_PRIVATE_TO_BK".equals(action)) {
            return 2015;
        } else if ("com.prinono.callfree.action.ACTION_SYNC_ALL_DATA".equals(action)) {
            return 4001;
        } else {
            return 0;
        }
    }

    /**
     * Runs on the background looper. Observer messages carry no data, so for them code is -1, file
     * and threadid are null, and arg1 is 0. stopSelf(startId) stops the service only when no newer
     * start has arrived, so overlapping starts keep it alive.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int code = data.getInt("code", -1);
            String file = data.getString("file");
            String threadid = data.getString("threadid");
            boolean save_local = data.getBoolean("save_local", true);
            int type = data
                    .getInt("type", -1);
            switch (msg.what) {
                case 4001: {
                    startSyncAll(getBaseContext());
                    break;
                }
                case 101: {
                    broadcastAddressChange();
                    break;
                }
            }
            dispatchAction(code, file, threadid, save_local);
            stopSelf(msg.arg1);
        }
    }

}
