/*
 * Builds explicit broadcasts to SmsReceiverManager for clearing the message list and for reporting
 * a finished send, and defines the action strings the transaction classes share. Each action is
 * the common prefix plus a suffix, so the receiver can tell them apart by getAction.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public class TransactionBroadcaster {

    static {
        new ArrayList<>();
    }

    /**
     * 清除消息列表
     */
    public static void sendClearList(Context context) {
        Intent intent = new Intent(context, SmsReceiverManager.class);
        intent.setAction(TransactionBroadcaster.SEND_CLEAR_LIST);
        context.sendBroadcast(intent);
    }

    /**
     * 发送消息结束
     */
    public static void sendMessageDone(Context context, Uri msgUri) {
        Intent intent = new Intent(context, SmsReceiverManager.class);
        intent.setAction(TransactionBroadcaster.SEND_MESSAGE_DONE);
        // The message URI travels as the intent's data, not as an extra.
        intent.setData(msgUri);
        context.sendBroadcast(intent);
    }

    private static final String ACTION_PREFIX = "com.prinono.callfree.transaction";

    public static final String SEND_MESSAGE = ACTION_PREFIX + ".SEND_MESSAGE";

    public static final String SEND_CLEAR_LIST = ACTION_PREFIX + ".SEND_CLEAR_LIST";

    public static final String SEND_MESSAGE_DONE = ACTION_PREFIX + ".SEND_MESSAGE_DONE";

}
