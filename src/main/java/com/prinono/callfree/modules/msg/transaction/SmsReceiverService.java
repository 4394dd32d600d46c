/*
 * Turns intents from SmsReceiverManager into work on one background HandlerThread and finishes
 * each start id once its intent is handled. Outgoing texts go strictly one after another. The
 * static sending flag is set when the oldest queued row is handed to a sender thread, and cleared
 * by MESSAGE_SENT, SEND_MESSAGE_DONE or a startup clear, each of which then looks for the next
 * row. Received texts are written to the inbox after a duplicate check.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.app.Activity;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;
import android.text.TextUtils;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.calllog.util.AddressUtils;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.msg.transaction.send.SmsSingleRecipientSender;
import com.prinono.callfree.util.Logger2;

import app.util.SystemUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Works the message store on a background thread:
 * <ul>
 * <li>SEND_MESSAGE: sends the oldest queued message through SmsSingleRecipientSender (one at a
 * time; the sender's reply starts the next).</li>
 * <li>MESSAGE_SENT: moves the message to the sent folder and sends the next queued one.</li>
 * <li>SEND_MESSAGE_DONE: a message failed (already moved to failed); sends the next one.</li>
 * <li>SEND_CLEAR_LIST: at start, messages left in the outbox by a dead process go to failed.</li>
 * <li>SMS_DELIVER (from CallLogManager): stores a received text in the inbox.</li>
 * </ul>
 */
public class SmsReceiverService extends Service {

    private static final String TAG = "SmsReceiverService";

    public static final String ACTION_MESSAGE_SENT = "com.prinono.callfree.transaction.MESSAGE_SENT";

    /** Send mode recorded with each message: 4 sends from the user's own (TF) number. */
    private static final int SEND_MODE = 4;

    private static final String[] QUEUED_PROJECTION = {
            SmsContract._ID, SmsContract.THREAD_ID, SmsContract.ADDRESS, SmsContract.BODY
    };

    /** A message is with the sender; the next waits for its reply. */
    private static volatile boolean sending;

    private ServiceHandler serviceHandler;
    private Looper serviceLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
        // Not sticky: if the process dies, pending intents are lost, and unfinished outbox rows
        // are left for SEND_CLEAR_LIST to fail at the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the handler thread; intents still queued on it are not handled.
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            try {
                // A null intent matches no action and only finishes its start id.
                String action = intent == null ? null : intent.getAction();
                if (TransactionBroadcaster.SEND_MESSAGE.equals(action)) {
                    sendFirstQueuedMessage();
                } else if (ACTION_MESSAGE_SENT.equals(action)) {
                    handleSmsSent(intent);
                } else if (TransactionBroadcaster.SEND_MESSAGE_DONE.equals(action)) {
                    sending = false;
                    sendFirstQueuedMessage();
                } else if (TransactionBroadcaster.SEND_CLEAR_LIST.equals(action)) {
                    moveOutboxMessagesToFailedBox();
                    sendFirstQueuedMessage();
                } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
                    handleSmsReceived(intent);
                }
            } finally {
                // In finally so the wake lock bookkeeping runs even when a handler throws.
                SmsReceiverManager.finishStartingService(SmsReceiverService.this, startId);
            }
        }
    }

    /** Hands the oldest queued message to the sender, unless one is already being sent. */
    private synchronized void sendFirstQueuedMessage() {
        // While a send is in flight, further SEND_MESSAGE intents do nothing; the row is picked up
        // when the current send finishes.
        if (sending) {
            return;
        }
        Cursor c = null;
        try {
            // Ordered oldest first by date and only the first row is read, so messages leave in
            // the order they were queued.
            c = getContentResolver().query(SmsContract.QUEUED_URI, QUEUED_PROJECTION, null, null,
                    SmsContract.DATE + " ASC");
            if (c == null || !c.moveToFirst()) {
                return;
            }
            final long id = c.getLong(0);
            final long threadId = c.getLong(1);
            final String address = c.getString(2);
            final String body = c.getString(3);
            final Uri msgUri = ContentUris.withAppendedId(SmsContract.CONTENT_URI, id);
            // Set before the thread starts and under the method's lock, so a second call cannot
            // pick the same row.
            sending = true;
            // A separate thread because sendOne blocks in Looper.loop until the sender answers,
            // which would otherwise stall the handler thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendOne(msgUri, address, body, threadId);
                }
            }, "SmsReceiverService.send").start();
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "sendFirstQueuedMessage", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Runs one sender on its own looper; the sender quits the looper when the backend answered.
     * A message the sender refuses before the request goes to the failed folder.
     */
    private void sendOne(Uri msgUri, String address, String body, long threadId) {
        // Gives the new thread a looper for the sender's callbacks; Looper.prepare throws on a
        // thread that already has one, so each send needs a fresh thread.
        Looper.prepare();
        Looper looper = Looper.myLooper();
        SmsSingleRecipientSender sender = new SmsSingleRecipientSender(getApplicationContext(), address, body,
                threadId, 0, msgUri, looper, SEND_MODE);
        try {
            sender.send(threadId);
            Looper.loop();
        } catch (CallLogException e) {
            Logger2.logError(TAG, "send refused: " + msgUri, e);
            // The error code depends on connectivity: 27 when the network is up, 24 when it is
            // down.
            int error = SystemUtil.isNetworkConnected(getApplicationContext()) ? 27 : 24;
            AddressUtils.moveMessageToFolder(getApplicationContext(), msgUri, SmsContract.MESSAGE_TYPE_FAILED,
                    String.valueOf(SEND_MODE), error);
            MessagingNotification.showSendFailedAlerting(getApplicationContext(), true);
            // Nothing else here clears sending after a refused send, so without this done report
            // later queued messages would wait.
            TransactionBroadcaster.sendMessageDone(getApplicationContext(), msgUri);
        } catch (RuntimeException e) {
            // Any other runtime failure also fails the message with 27, but shows no alert.
            Logger2.logError(TAG, "send failed: " + msgUri, e);
            AddressUtils.moveMessageToFolder(getApplicationContext(), msgUri, SmsContract.MESSAGE_TYPE_FAILED,
                    String.valueOf(SEND_MODE), 27);
            TransactionBroadcaster.sendMessageDone(getApplicationContext(), msgUri);
        }
    }

    private void handleSmsSent(Intent intent) {
        Uri uri = intent.getData();
        // A missing result extra counts as canceled, so the message is not moved to the sent
        // folder.
        int result = intent.getIntExtra("result", Activity.RESULT_CANCELED);
        if (uri != null && result == Activity.RESULT_OK) {
            AddressUtils.moveMessageToFolder(this, uri, SmsContract.MESSAGE_TYPE_SENT, String.valueOf(SEND_MODE), 0);
        }
        // Cleared whatever the result, so a failed send does not block the queue; the next message
        // goes only when the intent sets SendNextMsg.
        sending = false;
        if (intent.getBooleanExtra("SendNextMsg", false)) {
            sendFirstQueuedMessage();
        }
    }

    /** Messages still in the outbox when the app starts were cut off: they go to failed. */
    private void moveOutboxMessagesToFailedBox() {
        // Reset first so that a flag left true in this process cannot block the sends that follow.
        sending = false;
        ContentValues values = new ContentValues(3);
        // All outbox rows become failed with error 27 and unread in one update; the alert appears
        // only when at least one row moved.
        values.put(SmsContract.TYPE, SmsContract.MESSAGE_TYPE_FAILED);
        values.put(SmsContract.ERROR_CODE, 27);
        values.put(SmsContract.READ, 0);
        try {
            int count = getContentResolver().update(SmsContract.OUTBOX_URI, values, null, null);
            if (count > 0) {
                MessagingNotification.showSendFailedAlerting(getApplicationContext(), false);
            }
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "moveOutboxMessagesToFailedBox", e);
        }
    }

    /**
     * Stores a text the backend delivered (extras fromNum, body, toNUm, time, msg_sms_type,
     * msg_sms_sub_type). The same sender, text and time are stored only once.
     */
    private void handleSmsReceived(Intent intent) {
        String address = intent.getStringExtra("fromNum");
        String body = intent.getStringExtra("body");
        // Dropped only when both sender and body are empty; either one alone is enough to store.
        if (TextUtils.isEmpty(address) && TextUtils.isEmpty(body)) {
            return;
        }
        long now = System.currentTimeMillis();
        // The backend's time becomes DATE_SENT while DATE is the local arrival time; a missing or
        // unreadable time uses now.
        long sent = parseTime(intent.getStringExtra("time"), now);
        // Duplicates match on sender, body and sent time. When the time is missing, sent is now,
        // so a repeated delivery is stored again.
        if (isStored(address, body, sent)) {
            return;
        }
        ContentValues values = new ContentValues(9);
        values.put(SmsContract.ADDRESS, address);
        values.put(SmsContract.BODY, body);
        values.put(SmsContract.DATE, now);
        values.put(SmsContract.DATE_SENT, sent);
        values.put(SmsContract.READ, 0);
        values.put(SmsContract.SEEN, 0);
        values.put(SmsContract.SMS_TYPE, parseInt(intent.getStringExtra("msg_sms_type")));
        values.put(SmsContract.SMS_SUB_TYPE, parseInt(intent.getStringExtra("msg_sms_sub_type")));
        try {
            getContentResolver().insert(SmsContract.INBOX_URI, values);
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "cannot store received message", e);
        }
    }

    private boolean isStored(String address, String body, long sent) {
        Cursor c = null;
        try {
            // Null sender or body is matched as an empty string, and sent time as its decimal
            // text.
            c = getContentResolver().query(SmsContract.INBOX_URI, new String[]{SmsContract._ID},
                    SmsContract.ADDRESS + "=? AND " + SmsContract.BODY + "=? AND " + SmsContract.DATE_SENT + "=?",
                    new String[]{address == null ? "" : address, body == null ? "" : body, String.valueOf(sent)}, null);
            return c != null && c.getCount() > 0;
        } catch (RuntimeException e) {
            // A failed query counts as not stored, so the message is inserted rather than dropped.
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static int parseInt(String value) {
        try {
            // Empty, missing or non-numeric values become 0; surrounding spaces are allowed.
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Epoch seconds or milliseconds, or "yyyy-MM-dd HH:mm:ss" (UTC); fallback when unreadable. */
    static long parseTime(String value, long fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        String v = value.trim();
        try {
            long n = Long.parseLong(v);
            // Values below 100 000 000 000 are taken as seconds: 1700000000 becomes 1700000000000
            // ms, while 1700000000000 is kept as milliseconds.
            return n < 100000000000L ? n * 1000L : n;
        } catch (NumberFormatException ignored) {
        }
        // A new formatter per call, since SimpleDateFormat instances must not be shared between
        // threads; the text is read as UTC, not the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // parse reads from the start and ignores trailing text; anything it cannot read
            // returns the fallback.
            return format.parse(v).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }
}
