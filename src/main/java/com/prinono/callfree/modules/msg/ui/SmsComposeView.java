package com.prinono.callfree.modules.msg.ui;

import android.content.Context;

import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.sms.data.MessageItem;

/**
 * A sample message for the appearance settings previews: position 1 (CustomSettingsHelper's
 * primary item, which the previews use for the incoming rows) is a received bubble, any other
 * position the user's own (sent) one.
 */
public class SmsComposeView extends MessageItem {

    public SmsComposeView(Context context, String transportType, long id, int position) {
        super(context, transportType, id, position,
                position == 1 ? SmsContract.MESSAGE_TYPE_INBOX : SmsContract.MESSAGE_TYPE_SENT);
    }
}
