/*
 * Runs a background service that watches the message provider, finds unseen incoming messages and,
 * for each one not handled before, may open a popup activity and updates the new-message
 * notification. A content change reaches the observer, which posts a debounced message to a worker
 * thread. The worker queries, compares the results with the list of ids already handled, and then
 * saves that list to preferences so it survives restarts. Start commands carry the after-call and
 * after-SMS actions built by createActionIntent; these bump counters in the settings store and
 * post messages to a main-thread handler. onCreate also reschedules alarms and, on Android O and
 * later, puts the service in the foreground.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cysabex.localpreferences.widgets.LocalService;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.modules.common.CallSettings;
import com.prinono.callfree.modules.msg.activity.MessagingPreferenceActivity;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.receiver.AlarmReceiver;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;

import app.config.RemoteConfigManager;
import app.util.LinkLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * sms popup service ,which gets the latest sms msg and cache the msg ids and displays them in single popup window.
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class PopupService extends LocalService {

    /**
     * Column order matters because queryUnseenSms reads by index: thread_id is 0, date 1, address
     * 3, body 5, _id 6 and sms_sub_type 7. Reordering this array breaks those reads.
     */
    static final String[] SMS_PROJECTION = new String[]{"thread_id", "date", "date_sent",
            "address", "subject", "body", "_id", "sms_sub_type"};

    /**
     * Bound to a background HandlerThread created in onCreate. smsObserver posts to it, so it must
     * exist before the observer is registered.
     */
    private WorkerHandler workerHandler;

    private UiHandler uiHandler;

    private String action;

    // true until the first onStartCommand
    private volatile boolean initialStart = true;

    SharedPreferences prefs;

    Looper looper;
    /**
     * Ids of unseen incoming messages already handled. They are loaded from preferences in
     * onCreate and written back as a comma-separated string after each refresh.
     */
    ArrayList<Integer> shownSmsIds = new ArrayList<Integer>();
    /**
     * The observer's Handler is created on the thread that constructs the service, so onChange
     * runs there and only hands the work to workerHandler.
     */
    ContentObserver smsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Message message = workerHandler.obtainMessage();
            message.what = 1;
            // Example: three changes arrive 100 ms apart. Each one removes the pending message, so
            // a single refresh runs 500 ms after the third.
            workerHandler.removeMessages(1);

            // coalesce bursts of changes into one refresh
            workerHandler.sendMessageDelayed(message, 500);
        }
    };

    /**
     * Builds the intent for an sms (10) or call (11) event; code 20 = started, 21 = done, 22 = failed.
     */
    public static Intent createActionIntent(Context context, int code, int event) {
        // Any event or code outside the listed pairs leaves action null, and the method then
        // returns null, so callers must check the result. For example, event 10 with code 21
        // yields the SMS-done action.
        String action = null;
        if (event == 10) {
            if (code == 20) {
                action = "com.prinono.callfree.ACTION_AFTER_SMS";
            } else if (code == 21) {
                action = "com.prinono.callfree.ACTION_AFTER_SMS_DONE";
            } else if (code == 22) {
                action = "com.prinono.callfree.ACTION_AFTER_SMS_FAILED";
            }
        } else if (event == 11) {
            if (code == 20) {
                action = "com.prinono.callfree.ACTION_AFTER_CALL";
            } else if (code == 21) {
                action = "com.prinono.callfree.ACTION_AFTER_CALL_DONE";
            } else if (code == 22) {
                action = "com.prinono.callfree.ACTION_AFTER_CALL_FAILED";
            }
        }
        if (action != null) {
            Intent intent = new Intent(context, PopupService.class);
            intent.setAction(action);
            return intent;
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialStart is still true here, so the first start enters the foreground in onCreate;
        // every later start does it in onStartCommand.
        if (initialStart) {
            startForegroundCompat();
        }

        // Repeating alarm every 12 hours
        try {
            // The alarm with the same request code and intent is cancelled before the repeating
            // alarm is set again, so each creation reschedules it from the current time. The first
            // trigger is now, and it then repeats every 12 hours.
            CallUtils.cancelAlarm(getApplicationContext(), 102,
                    AlarmReceiver.serviceWakeupIntent(getApplicationContext()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            CallUtils.setRepeatingAlarm(getApplicationContext(),
                    System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR * 12,
                    102,
                    AlarmReceiver.serviceWakeupIntent(getApplicationContext()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (SecurityException e) {
            LinkLogger.warn("PopupService", "SecurityException happens when adding alarm.");
        }

        // One-shot tracker alarm a day later, until the tracker pref is set
        if (!SettingsStore.getInstance().getBoolean("pref_put_tracker_call_sms", false)) {
            try {
                CallUtils.setAlarm(getApplicationContext(),
                        System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, 104,
                        AlarmReceiver.putTrackerIntent(getApplicationContext()));
            } catch (SecurityException e) {
                LinkLogger.warn("PopupService", "SecurityException happens when adding alarm.");
            }
        }

        // prefs must be assigned before loadSmsIds, which reads from it.
        prefs = SettingsStore.getInstance().getPrefs(getPackageName());

        loadSmsIds();

        // The worker runs at background priority; onDestroy quits its looper.
        HandlerThread ht = new HandlerThread("PopupService", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        looper = ht.getLooper();
        workerHandler = new WorkerHandler(looper);
        uiHandler = new UiHandler(this);

        // Registered last because onChange dereferences workerHandler. With notifyForDescendants
        // set to false, only changes reported on this exact URI are delivered.
        getContentResolver().registerContentObserver(Uri.parse("content://tf_mmssms/"), false, smsObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages on both handlers are cleared before the looper quits, so no queued
        // refresh or UI message runs after teardown.
        uiHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        shownSmsIds.clear();
        getContentResolver().unregisterContentObserver(smsObserver);
        looper.quit();
        try {
            // Any failure here is swallowed so the rest of teardown is not affected.
            stopForeground(true);
        } catch (Throwable e) {
            // ignore
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!initialStart) {
            startForegroundCompat();
        }
        initialStart = false;

        // With START_STICKY the system may restart the service with a null intent; such a restart
        // does nothing beyond the foreground step.
        if (intent == null) {
            return START_STICKY;
        }
        this.action = intent.getAction();

        // An empty action is ignored, and so is every action while CallSettings reports enabled;
        // in both cases the service stays sticky.
        if (TextUtils.isEmpty(action) || CallSettings.isEnabled(getApplicationContext())) {
            return START_STICKY;
        }

        if (action.equals("com.prinono.callfree.ACTION_AFTER_CALL")) {
            incrementCallEndCount();
        }
        if (action.equals("com.prinono.callfree.ACTION_AFTER_CALL_DONE")) {
            // Removing before sending keeps at most one pending message of each kind. The done
            // actions schedule message 0 after 3 s for calls and 5 s for messages, while the
            // failure actions send it at once.
            uiHandler.removeMessages(17);
            uiHandler.sendEmptyMessage(17);

            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessageDelayed(0, 3000);
        }

        if (action.equals("com.prinono.callfree.ACTION_AFTER_SMS")) {
            incrementSmsOutCount();
        }
        if (action.equals("com.prinono.callfree.ACTION_AFTER_SMS_DONE")) {
            uiHandler.removeMessages(17);
            uiHandler.sendEmptyMessage(17);

            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessageDelayed(0, 5000);
        }

        if (action.equals("com.prinono.callfree.ACTION_AFTER_CALL_FAILED")
                || action.equals("com.prinono.callfree.ACTION_AFTER_SMS_FAILED")) {
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessage(0);
        }

        return START_STICKY;
    }

    private void incrementCallEndCount() {
        // The counter restarts instead of overflowing: at Integer.MAX_VALUE it is reset to 0, and
        // the pre-increment then stores 1.
        int count = SettingsStore.getInstance().getInt("pref_call_end_count", 0);
        //ignore large value
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }
        SettingsStore.getInstance().putInt("pref_call_end_count", ++count);
    }

    private void incrementSmsOutCount() {
        // Same wrap rule as the call counter: a stored Integer.MAX_VALUE becomes 1.
        int count = SettingsStore.getInstance().getInt("pref_sms_out_count", 0);
        //ignore large value
        if (count == Integer.MAX_VALUE) {
            count = 0;
        }
        SettingsStore.getInstance().putInt("pref_sms_out_count", ++count);
    }

    private void startForegroundCompat() {
        try {
            // Below Android O nothing is done. Any exception from building the notification or
            // from startForeground is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(100001,
                        CallUtils.buildForegroundNotification(this, "popup_service"));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * init cached msg ids from sp
     */
    void loadSmsIds() {
        // Reads the format that saveSmsIds writes, ids separated by a comma and a space, e.g. "12,
        // 15"; trim drops the space before Integer.valueOf. A non-numeric entry throws
        // NumberFormatException out of onCreate.
        String smsString = prefs.getString("sms_ids", "");
        if (!"".equals(smsString)) {
            String[] ids = smsString.split(",");
            for (int i = 0; i < ids.length; i++)
                shownSmsIds.add(Integer.valueOf(ids[i].trim()));
        }
        LinkLogger.debug("PopupService", "init sms..." + shownSmsIds.toString());
    }

    /**
     * cache msg ids to sp
     */
    void saveSmsIds() {
        // ArrayList.toString gives "[12, 15]", and the substring strips the brackets so "12, 15"
        // is stored. An empty list gives "", which loadSmsIds treats as no ids.
        final String ids = shownSmsIds.toString();
        LinkLogger.debug("PopupService", "sms: " + ids.substring(1, ids.length() - 1));
        // ids is an immutable snapshot taken before the thread starts, so later changes to
        // shownSmsIds do not affect what is written.
        new Thread() {
            public void run() {
                super.run();
                prefs.edit().putString("sms_ids",
                        ids.substring(1, ids.length() - 1)).commit();
            }
        }.start();
    }

    class WorkerHandler extends Handler {

        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled; that is the value smsObserver posts.
            if (msg.what == 1) {
                refreshSmsNotifications();
            }
        }
    }

    /**
     * Runs on the worker thread. The query replaces shownSmsIds first, so the save writes the
     * updated list.
     */
    void refreshSmsNotifications() {
        queryUnseenSms();
        saveSmsIds();
    }

    /**
     * query the latest unseen sms msg from sms database and display them in single popup view
     */
    void queryUnseenSms() {
        Cursor acursor;
        try {
            // Selects incoming (type 1) unseen rows, newest first. If the query throws, the error
            // is logged and treated like a null cursor, which ends the refresh without changing
            // shownSmsIds.
            acursor = SmsProviderHelper.query(this, getContentResolver(), AddressUtils.uri,
                    SMS_PROJECTION,
                    "(type = 1 AND seen = 0)", null,
                    "date desc");
        } catch (Exception e) {
            //ignore
            LinkLogger.warn("PopupService", LinkLogger.stackTraceString(e));
            acursor = null;
        }

        if (acursor == null) {
            return;
        }

        // Collects the id of every unseen row from this query, whether handled now or earlier;
        // this becomes the new handled list.
        final ArrayList<Integer> tsmsIds = new ArrayList<>();

        while (acursor.moveToNext()) {

            int _id = acursor.getInt(6);
            String address = acursor.getString(3);
            String body = acursor.getString(5);
            long threadId = acursor.getLong(0);
            long date = acursor.getLong(1);
            int subType = acursor.getInt(7);

            tsmsIds.add(_id);

            // indexOf boxes the int to Integer, so the match is by value.
            if (shownSmsIds.indexOf(_id) == -1) { // not shown yet
                if (!TextUtils.isEmpty(address)) {
                    // acursor.getCount() passes the total number of unseen incoming messages from
                    // this query.
                    final PopupMessage pm = new PopupMessage(this, _id, threadId, date, address, body, acursor.getCount(), 0);
                    TelephonyManager telephonyManager = CallFreeApplication.getInstance().getTelephonyManager();
                    // Without the contacts-group permission the call state is not read, and the
                    // phone is treated as idle.
                    final boolean isCallIdle = PermissionUtils.hasContactsGroupPermission(getApplicationContext())
                            ? (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) : true;
                    boolean isTempSMS = subType == 203 || subType == 208;

                    // Nothing is shown or notified while the app is in the foreground or when
                    // getAccountKitInfo returns null. The id is still recorded below, so that
                    // message is not handled again on later refreshes.
                    if (!CallFreeApplication.getInstance().inForeground
                            && TextFunUtils.getAccountKitInfo() != null) {
                        // show the popup when enabled, not in auto mode, no call ongoing and not a temp sms
                        if (MessagingPreferenceActivity.getPopupBackup(this)
                                && !MessagingPreferenceActivity.isAutoMode(this)
                                && isCallIdle && !isTempSMS) {
                            //show pop message window
                            startActivity(pm.getIntent());
                        }

                        // always update the notification
                        MessagingNotification.blockingUpdateNewMessageIndicator(this, threadId, false);
                    }

                    shownSmsIds.add(_id);
                }
            }
        }

        // Replacing the list with this query's ids drops ids that are no longer unseen, so the
        // list never grows past the current unseen count. Example: the list holds {5, 7} and the
        // unseen rows are now {7, 9}; 9 is handled and the list becomes {7, 9}.
        shownSmsIds.clear();
        shownSmsIds.addAll(tsmsIds);

        acursor.close();
    }

    /**
     * The handler is static and holds only a weak reference, so queued messages do not keep the
     * service alive; once the service is collected, each message is dropped.
     */
    private static class UiHandler extends Handler {

        final WeakReference<PopupService> serviceRef;

        UiHandler(PopupService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                case 17: {
                    break;
                }

                case 18: {
                    RemoteConfigManager.getInstance().getRemoteConfig().getDouble("double_call_end_credit");
                    break;
                }

                case 19: {
                    RemoteConfigManager.getInstance().getRemoteConfig().getDouble("double_sms_out_credit");
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
