/*
 * Builds the broadcast PendingIntent that a wearable reply action fires. It targets
 * WearActionReceiver with the wear action and the thread id.
 */
package com.prinono.callfree.modules.wear;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prinono.callfree.util.CallUtils;

public class WearNotificationIntents {

    public static PendingIntent getReplyPendingIntent(Context context, int conversationId, long threadId) {
        Intent replyIntent = new Intent("com.prinono.callfree.modules.wear.notifications.ACTION_WEAR")
                .setClass(context, WearActionReceiver.class);
        replyIntent.putExtra("com.prinono.callfree.modules.wear.notifications.EXTRA_THREAD_ID", threadId);
        // The conversation id serves as the request code, so each conversation gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the thread id on one that already exists.
        return PendingIntent.getBroadcast(context, conversationId,
                replyIntent, CallUtils.addMutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
