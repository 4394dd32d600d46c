/*
 * Sends a text reply from a respond-via-message intent without a screen, and only when this app is
 * the default SMS app. onHandleIntent filters in order on default-app status, action, extras and
 * recipients. It then either hands the intent to a compose activity when showUI is set, or builds
 * a DirectSmsTransaction to the split recipients. Each rejected intent ends handling either
 * silently or with a log line.
 */
package com.prinono.callfree.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cysabex.localpreferences.widgets.LocalIntentService;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.msg.transaction.DirectSmsTransaction;
import com.prinono.callfree.modules.sms.AppSettingsUtils;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.prinono.callfree.util.Logger2;

/**
 * Service that handles respond via message intents.
 */
public class NoConfirmationSendService extends LocalIntentService {
    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());
        setIntentRedelivery(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        ComposeMessageActivity.logCaller("NoConfirmationSendService onHandleIntent");
        String action = intent.getAction();

        if (!AppSettingsUtils.isDefaultSmsApp(getApplicationContext())) {
            // Only the default SMS app sends messages from here.
            return;
        }

        if (!"android.intent.action.RESPOND_VIA_MESSAGE".equals(action)) {
            ComposeMessageActivity.logCaller("NoConfirmationSendService onHandleIntent wrong action: " + action);
            return;
        }

        String message;
        String recipients;
        long threadId = 0;

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            ComposeMessageActivity.logCaller("Called to send SMS but no extras");
            return;
        }
        message = bundle.getString(Intent.EXTRA_TEXT);
        Uri uri = intent.getData();
        // The phone-number extra is only a fallback: when the intent carries a data Uri, the
        // address taken from that Uri replaces it.
        recipients = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
        if (uri != null) {
            recipients = Conversation.getAddressFromUri(uri);
        }

        if (TextUtils.isEmpty(recipients)) {
            ComposeMessageActivity.logCaller("Recipient(s) cannot be empty");
            return;
        }

        // With showUI the same intent, extras included, is redirected to the compose activity
        // class; NEW_TASK is needed because a service has no task of its own to start an activity
        // in.
        if (bundle.getBoolean("showUI", false)) {
                intent.setClassName(this, "com.prinono.callfree.modules.msg.activity.ComposeMessageActivityNoaa");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

        } else {
            // An empty body is rejected only on the direct-send path; the showUI path forwards the
            // intent as is.
            if (TextUtils.isEmpty(message)) {
                ComposeMessageActivity.logCaller("Message cannot be empty");
                return;
            }
            // Recipients are separated by semicolons, e.g. "123;456" gives {"123", "456"}.
            String[] dests = TextUtils.split(recipients, ";");

            DirectSmsTransaction sendTransaction = new DirectSmsTransaction(this, dests, message, 0);
            // A send failure is caught and logged so it does not propagate out of onHandleIntent.
            try {
                    sendTransaction.send(0);
            } catch (Exception e) {
                Logger2.logError("Mms", "Failed to send SMS message, threadId=" + threadId, e);
            }
        }
    }
}
