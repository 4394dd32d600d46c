/*
 * Answers isActive(threadId) by two checks in order: a cheap one that the new-message notification
 * is posted, then a query of the SMS inbox for unseen messages in that thread. It uses the
 * application instance rather than a passed context, so it can be called from anywhere once the
 * app exists.
 */
package com.prinono.callfree.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.data.contract.SmsContract;

/**
 * Whether a thread is what the new-message notification (id 123) currently announces: the
 * notification is showing and the thread has incoming messages not yet seen.
 */
public class NotificationState {

    private static final int NEW_MESSAGE_NOTIFICATION_ID = 123;
    private static final NotificationState instance = new NotificationState();

    public static NotificationState getInstance() {
        return instance;
    }

    public boolean isActive(long threadId) {
        // Non-positive ids never match a thread, so no query is made.
        if (threadId <= 0) {
            return false;
        }
        Context context = CallFreeApplication.getInstance();
        if (context == null || !isNotificationShowing(context)) {
            return false;
        }
        Cursor c = null;
        try {
            // Selects only _id rows with the matching thread and seen equal to 0, with the values
            // bound as arguments; a single row makes the thread active.
            c = context.getContentResolver().query(SmsContract.INBOX_URI, new String[]{SmsContract._ID},
                    SmsContract.THREAD_ID + "=? AND " + SmsContract.SEEN + "=?",
                    new String[]{String.valueOf(threadId), "0"}, null);
            return c != null && c.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static boolean isNotificationShowing(Context context) {
        // Before API 23 active notifications cannot be listed, so the notification is taken as
        // showing and the inbox query alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return false;
        }
        // Matches by id only; the notification's tag is not compared.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == NEW_MESSAGE_NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }
}
