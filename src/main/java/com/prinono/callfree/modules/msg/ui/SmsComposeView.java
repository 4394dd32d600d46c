package com.prinono.callfree.modules.msg.ui;

import android.content.Context;

import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.sms.data.MessageItem;

/**
 * A sample message for the appearance settings previews: position 1 is the user's own (sent)
 * bubble, any other position a received one.
 */
public class SmsComposeView extends MessageItem {

    public SmsComposeView(Context context, String transportType, long id, int position) {
        super(context, transportType, id, position,
                position == 1 ? SmsContract.MESSAGE_TYPE_SENT : SmsContract.MESSAGE_TYPE_INBOX);
    }
}
