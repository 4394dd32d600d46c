/*
 * Performs the message operations the SMS popup requests, on the service's background worker,
 * choosing one by the intent action. Mark-thread-read, mark-message-read, delete and forward
 * rebuild a PopupMessage from the intent extras and call the matching method on it. Quick reply
 * instead reads the thread id extra, loads that conversation and marks it read. It then sends the
 * reply text to the first recipient's number through a new PopupMessage, broadcasts the popup's
 * hide action and cancels a notification. The update-notification and sync-contact-names actions
 * are accepted but do nothing, and unknown actions are ignored.
 */
package com.prinono.callfree.modules.msg.popup;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.util.AnalyticsTracker;

import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.sms.data.Conversation;

import java.util.ArrayList;

/**
 * Background service
 */
public class SmsPopupUtilsService extends WakefulIntentService {

    /**
     * Action and extra names shared with SmsPopupActivity, which sets them on the intents it sends
     * here.
     */
    public static final String ACTION_QUICK_REPLY = "com.prinono.callfree.ACTION_QUICK_REPLY";
    public static final String ACTION_MARK_THREAD_READ = "com.prinono.callfree.ACTION_MARK_THREAD_READ";
    public static final String ACTION_MARK_MESSAGE_READ = "com.prinono.callfree.ACTION_MARK_MESSAGE_READ";
    public static final String ACTION_DELETE_MESSAGE = "com.prinono.callfree.ACTION_DELETE_MESSAGE";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.prinono.callfree.ACTION_UPDATE_NOTIFICATION";
    public static final String ACTION_SYNC_CONTACT_NAMES = "com.prinono.callfree.ACTION_SYNC_CONTACT_NAMES";
    public static final String ACTION_FORWARD = "com.prinono.callfree.ACTION_FORWARD";
    public static final String EXTRAS_QUICKREPLY = "com.prinono.callfree.EXTRAS_QUICKREPLY";
    public static final String EXTRAS_THREAD_ID = "com.prinono.callfree.EXTRAS_THREAD_ID";
    private static final String SERVICE_NAME = SmsPopupUtilsService.class.getName();

    public SmsPopupUtilsService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_MARK_THREAD_READ.equals(action)) {
            PopupMessage message = new PopupMessage(this, intent.getExtras());
            message.markThreadRead();
        } else if (ACTION_MARK_MESSAGE_READ.equals(action)) {
            PopupMessage message = new PopupMessage(this, intent.getExtras());
            message.markMessageRead();
        } else if (ACTION_DELETE_MESSAGE.equals(action)) {

            PopupMessage message = new PopupMessage(this, intent.getExtras());
            message.delete();
        } else if (ACTION_QUICK_REPLY.equals(action)) {
            AnalyticsTracker.logEvent(getApplicationContext(), "msg_quick_service_ready");
            // A missing thread id reads as -1; in that case nothing is sent and no hide broadcast
            // goes out.
            long threadId = intent.getLongExtra(EXTRAS_THREAD_ID, -1);
            if (threadId != -1) {
                Conversation conversation = Conversation.get(
                        getApplicationContext(), threadId, true);
                ArrayList<? extends ContactInfo> contacts = conversation
                        .getRecipients();
                // With no recipients, or a null first number, the reply is dropped and again no
                // hide broadcast is sent.
                if (contacts.size() > 0) {
                    String number = contacts.get(0).getNumber();
                    conversation.setRead(true);

                    if (number != null) {
                        PopupMessage replyMessage = new PopupMessage(getApplicationContext(),
                                -1, conversation.getThreadId(),
                                conversation.getDate(),
                                number, null, 0, 0);
                        replyMessage.sendQuickReply(
                                intent.getStringExtra(EXTRAS_QUICKREPLY));
                        // SmsPopupActivity's HideReceiver answers this broadcast by decrementing
                        // its pending-reply count, because the popup has already removed the
                        // replied page.
                        sendBroadcast(new Intent("com.prinono.callfree.modules.msg.popup.hide"));
                        ((NotificationManager) getApplicationContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE))
                                .cancel(123);
                    }
                }
            }
        } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {

        } else if (ACTION_SYNC_CONTACT_NAMES.equals(action)) {

        } else if (ACTION_FORWARD.equals(action)) {
            PopupMessage message = new PopupMessage(this, intent.getExtras());
            message.forward();
        }
    }
}
