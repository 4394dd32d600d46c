package com.prinono.callfree.modules.msg.transaction.send;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.dao.providers.SmsProviderHelper;
import com.prinono.callfree.modules.msg.transaction.SmsReceiverManager;
import com.prinono.callfree.modules.msg.transaction.Transaction;
import com.prinono.callfree.modules.msg.transaction.TransactionBroadcaster;
import com.prinono.callfree.util.SettingsStore;
import app.util.AnalyticsTracker;

public class QueuedSmsTransaction implements Transaction {
    protected final Context context;
    protected final ContentResolver resolver;
    protected final String body;
    protected final int count;
    protected int smsType = 0;
    protected long sentTime;
    protected final long threadId;

    private final String[] addresses;

    private static Uri queuedUri = Uri.parse("content://tf_sms/queued");

    public QueuedSmsTransaction(Context context, String[] addresses, String body, long threadId,
            int smsType) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.body = body;

        // A null array leaves count at 0, which makes send throw before any insert.
        if (addresses != null) {
            this.count = addresses.length;
            this.addresses = new String[count];
            System.arraycopy(addresses, 0, this.addresses, 0, count);
        } else {
            this.count = 0;
            this.addresses = null;
        }

        sentTime = System.currentTimeMillis();
        this.threadId = threadId;
        this.smsType= smsType;
    }

    private boolean queueMessages(long id) throws CallLogException {
        if (body == null || count == 0) {
            throw new CallLogException("Null message body or dest.");
        }

        for (int i = 0; i < count; ++i) {
            try {
                ContentValues values = new ContentValues(6);
                values.put("address", addresses[i]);
                values.put("date", sentTime);
                values.put("date_sent", sentTime);
                values.put("read", 0);
                values.put("body", body);
                values.put("sms_type", smsType);
                // With threadId -1 the thread_id column is left out of the inserted row.
                if (threadId != -1) {
                    values.put("thread_id", threadId);
                }
                Uri uri = resolver.insert(queuedUri, values);
                SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();

                long lastClickSendTime = SettingsStore.getInstance().getLong("pref_last_send_time",0L);
                long now = System.currentTimeMillis();
                // Seconds since the last recorded send: if that was stored 700000 ms ago, nSecond
                // is 700, which passes the 600-second check below.
                int nSecond = (int)((now - lastClickSendTime)/1000);

                int monthSendTime = SettingsStore.getInstance().getInt("pref_report_send_time_count",0);
                int totalTime = SettingsStore.getInstance().getInt("pref_report_send_total_time_count", 0);
                // Nothing is written unless the insert returned a URI; each of the two counters
                // read above that is below 10 adds its own URI-keyed timestamp, and either one
                // moves pref_last_send_time to now.
                if(uri != null && nSecond >= 600) {
                    if(monthSendTime < 10){
                        editor.putLong("pref_last_send_time",now);
                        editor.putLong("send_sms_"+uri,now);
                    }
                    if(totalTime < 10){
                        editor.putLong("pref_last_send_time",now);
                        editor.putLong("send_sms_total_time_"+uri,now);
                    }
                    // commit writes synchronously and runs only inside this branch.
                    editor.commit();
                }
            } catch (SQLiteException e) {
                SmsProviderHelper.handleSQLiteException(context, e);
            }
        }
        /**
         * 增加日志：点击发送
         */
        AnalyticsTracker.logEvent(context,"msg_ready_send");

        // Broadcast once after the loop, even if some inserts failed; the extras tell the receiver
        // this is an outgoing SMS send.
        Intent intent = new Intent();
        intent.setAction(TransactionBroadcaster.SEND_MESSAGE);
        intent.setClass(context, SmsReceiverManager.class);
        intent.putExtra("msg_type","out_sms");
        intent.putExtra("start_type","send_sms_type");
        context.sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean send(long id) throws CallLogException {
        return queueMessages(id);
    }
}
