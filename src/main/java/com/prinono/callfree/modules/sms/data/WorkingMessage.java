/*
 * Holds the compose state (text, typed recipients and conversation) and moves it to and from the
 * provider. loadWithCallback reads the newest draft row on a worker thread and applies it on the
 * main thread. saveDraft replaces the draft row, or deletes it when the text is blank, and send
 * queues the text through QueuedSmsTransaction and then deletes the draft. The discarded flag ties
 * these together: send and discard set it, saveDraft does nothing while it is set, and reset or
 * rollback clear it. Provider work always runs on new threads, with errors logged and swallowed.
 */
package com.prinono.callfree.modules.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prinono.callfree.calllog.CallLogException;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.msg.transaction.send.QueuedSmsTransaction;
import com.prinono.callfree.modules.msg.widget.MsgWidgetProvider;
import com.prinono.callfree.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * The message being composed: its text, the recipients typed so far and the conversation it
 * belongs to. It loads and saves the conversation's draft (a type-3 row in content://tf_sms) and
 * sends through QueuedSmsTransaction, which queues the text for SmsReceiverService.
 */
public class WorkingMessage {

    private static final String TAG = "WorkingMessage";
    private static final String KEY_TEXT = "sms_body";
    private static final String KEY_RECIPIENTS = "working_recipients";

    public interface Listener {
        /** The compose area should be reset; resetIme false also starts a new working message. */
        void onResetRequested(boolean resetIme);

        /** The conversation's messages changed (a message was queued). */
        void onDataChanged();
    }

    private final Context context;
    private final Listener listener;
    /**
     * Carries the result of the background draft read back to the main thread, where msg.text is
     * set.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CharSequence text;
    private List<String> workingRecipients;
    private Conversation conversation;
    /** Sent or thrown away: no draft is saved for it any more. */
    private boolean discarded;

    private WorkingMessage(Context context) {
        this.context = context.getApplicationContext();
        // The Listener check uses the context that was passed in, because only the application
        // context is kept.
        this.listener = context instanceof Listener ? (Listener) context : null;
    }

    public static WorkingMessage createEmpty(Context context) {
        return new WorkingMessage(context);
    }

    /**
     * Returns an empty message at once and reads the conversation's draft in the background; when
     * it is read, the text is set and onLoaded runs on the main thread.
     */
    public static WorkingMessage loadWithCallback(Context context, final Conversation conv, final Runnable onLoaded) {
        final WorkingMessage msg = new WorkingMessage(context);
        msg.conversation = conv;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String draft = msg.readDraft(conv);
                msg.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Text typed while the draft was being read wins; the draft is applied
                        // only while the text is still empty.
                        if (draft != null && TextUtils.isEmpty(msg.text)) {
                            msg.text = draft;
                        }
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    }
                });
            }
        }, "WorkingMessage.loadDraft").start();
        return msg;
    }

    private String readDraft(Conversation conv) {
        // A thread id of 0 or less means no draft can exist, so null is returned without a query.
        if (conv == null || conv.getThreadId() <= 0) {
            return null;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(SmsContract.CONTENT_URI, new String[]{SmsContract.BODY},
                    SmsContract.THREAD_ID + "=? AND " + SmsContract.TYPE + "=?",
                    new String[]{String.valueOf(conv.getThreadId()), String.valueOf(SmsContract.MESSAGE_TYPE_DRAFT)},
                    SmsContract.DATE + " DESC");
            // Rows are sorted newest first, so when a thread has several draft rows only the
            // latest body is returned.
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "readDraft", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Removes every draft row of the thread, which lets saveDraft insert a single fresh one.
     */
    private void deleteDraft(long threadId) {
        if (threadId <= 0) {
            return;
        }
        try {
            context.getContentResolver().delete(SmsContract.CONTENT_URI,
                    SmsContract.THREAD_ID + "=? AND " + SmsContract.TYPE + "=?",
                    new String[]{String.valueOf(threadId), String.valueOf(SmsContract.MESSAGE_TYPE_DRAFT)});
        } catch (RuntimeException e) {
            Logger2.logError(TAG, "deleteDraft", e);
        }
    }

    public void setText(CharSequence s) {
        text = s;
    }

    public CharSequence getText() {
        return text;
    }

    /** Worth keeping: the text has something besides white space. */
    public boolean hasContent() {
        // For example, text of only spaces and a newline has a trimmed length of 0 and counts as
        // no content.
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }

    /** There is text to send and none of the recipients typed so far is empty. */
    public boolean hasValidRecipients() {
        if (!hasContent()) {
            return false;
        }
        // With no typed recipients at all the check passes; send then takes recipients from
        // recipientsText or the conversation.
        if (workingRecipients != null) {
            for (String r : workingRecipients) {
                if (r == null || TextUtils.getTrimmedLength(r) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setRecipients(List<String> numbers) {
        // Copied, so later changes to the caller's list do not reach this message.
        workingRecipients = numbers == null ? null : new ArrayList<>(numbers);
    }

    /** The recipients typed so far, ';'-separated ("" when none). */
    public String getRecipientsString() {
        if (workingRecipients == null) {
            return "";
        }
        return TextUtils.join(ContactList.ADDRESS_SEPARATOR, workingRecipients);
    }

    public void setConversation(Conversation conv) {
        conversation = conv;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /** Points the message at conv again, taking over the typed recipients when conv has none. */
    public void refreshConversation(Conversation conv) {
        conversation = conv;
        // Only a conversation with no recipients takes over the typed ones; recipients it already
        // has are kept.
        if (conv != null && conv.getRecipients().isEmpty() && workingRecipients != null) {
            conv.setRecipients(ContactList.fromNumbers(workingRecipients, false));
        }
    }

    /**
     * Queues the text (body, or the typed text when body is null) for the recipients: the typed
     * ones, else those in recipientsText (';' or ',' separated), else the conversation's. The
     * compose screen is asked to reset first and told when the message is queued.
     */
    public void send(String recipientsText, String body) {
        // An explicit body overrides the typed text; with neither, an empty text is queued.
        final String msgText = body != null ? body : (text == null ? "" : text.toString());
        final Conversation conv = conversation;
        ContactList recipients;
        if (workingRecipients != null && !workingRecipients.isEmpty()) {
            recipients = ContactList.fromNumbers(workingRecipients, false);
        } else if (!TextUtils.isEmpty(recipientsText)) {
            recipients = ContactList.fromString(recipientsText, false, true);
        } else {
            recipients = conv.getRecipients();
        }
        // A conversation lacking recipients or a thread id is given the chosen recipients before
        // ensureThreadId runs on the worker.
        if (conv.getRecipients().isEmpty() || conv.getThreadId() <= 0) {
            conv.setRecipients(recipients);
        }
        // The numbers are fixed here, on the calling thread, so later edits do not change what the
        // worker sends.
        final String[] dests = recipients.getNumberArray();
        // Off the market once sent: it is not saved as a draft any more.
        discarded = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResetRequested(false);
                }
                // The thread is looked up off the caller's thread. A result of 0 or less is passed
                // to the transaction as -1 and makes deleteDraft do nothing.
                long threadId = conv.ensureThreadId();
                try {
                    new QueuedSmsTransaction(context, dests, msgText, threadId > 0 ? threadId : -1, 0)
                            .send(threadId);
                } catch (CallLogException e) {
                    Logger2.logError(TAG, "send failed, threadId=" + threadId, e);
                }
                deleteDraft(threadId);
                conv.setDraftState(false);
                MsgWidgetProvider.notifyDatasetChanged(context);
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }, "WorkingMessage.send").start();
    }

    /**
     * Stores the text as the conversation's draft (replacing an older one); empty text removes the
     * draft instead. Nothing is saved once the message was sent or discarded.
     */
    public void saveDraft(boolean isStopping) {
        // Checked before any work: a sent or discarded message, or one with no conversation, saves
        // nothing.
        if (discarded || conversation == null) {
            return;
        }
        final Conversation conv = conversation;
        final String content = text == null ? "" : text.toString();
        final List<String> typed = workingRecipients;
        // Typed recipients are copied into an empty conversation first, so the draft row can carry
        // an address.
        if (conv.getRecipients().isEmpty() && typed != null && !typed.isEmpty()) {
            conv.setRecipients(ContactList.fromNumbers(typed, false));
        }
        if (TextUtils.getTrimmedLength(content) > 0) {
            // The draft flag is set at once for the screen, and again after the insert.
            conv.setDraftState(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long threadId = conv.ensureThreadId();
                    // Without a thread id there is nothing to attach the draft to, so nothing is
                    // written.
                    if (threadId <= 0) {
                        return;
                    }
                    // Deleting before inserting keeps one draft row per thread.
                    deleteDraft(threadId);
                    ContentValues values = new ContentValues(7);
                    values.put(SmsContract.THREAD_ID, threadId);
                    values.put(SmsContract.BODY, content);
                    values.put(SmsContract.TYPE, SmsContract.MESSAGE_TYPE_DRAFT);
                    values.put(SmsContract.DATE, System.currentTimeMillis());
                    values.put(SmsContract.READ, 1);
                    values.put(SmsContract.SEEN, 1);
                    // The address goes in only when the conversation has recipients; otherwise the
                    // draft row is stored without one.
                    if (!conv.getRecipients().isEmpty()) {
                        values.put(SmsContract.ADDRESS, conv.getRecipients().toAddressString());
                    }
                    try {
                        context.getContentResolver().insert(SmsContract.DRAFT_URI, values);
                    } catch (RuntimeException e) {
                        Logger2.logError(TAG, "saveDraft", e);
                    }
                    conv.setDraftState(true);
                }
            }, "WorkingMessage.saveDraft").start();
        } else {
            // Blank text deletes the stored draft but keeps the thread id, because resetThread is
            // false here.
            discardFor(conv, false);
        }
    }

    /** True once the message was sent or discarded (no draft will be saved for it). */
    public boolean isDraftPending() {
        return discarded;
    }

    /** Puts a discarded message back into play, so it can be saved again. */
    public void rollback() {
        discarded = false;
    }

    /** Clears the sent/discarded state at the start of a new round on the screen. */
    public void reset() {
        discarded = false;
    }

    /** Throws the message away and deletes the conversation's draft. */
    public void discard() {
        // Repeat calls do nothing, so the draft is deleted only once per discard.
        if (discarded) {
            return;
        }
        discarded = true;
        if (conversation != null) {
            discardFor(conversation, true);
        }
    }

    /**
     * Deletes conv's draft; with resetThread, a conversation without messages also drops its
     * thread id.
     */
    public void discardFor(final Conversation conv, boolean resetThread) {
        if (conv == null) {
            return;
        }
        // The id is read before clearThreadId can reset it, so the stored draft is still deleted.
        final long threadId = conv.getThreadId();
        conv.setDraftState(false);
        // For example, a conversation with 0 messages loses its thread id; one with messages keeps
        // it.
        if (resetThread && conv.getMessageCount() == 0) {
            conv.clearThreadId();
        }
        if (threadId > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteDraft(threadId);
                }
            }, "WorkingMessage.discard").start();
        }
    }

    /**
     * Null text or recipients are left out of the bundle, and restoreFromBundle then keeps the
     * current values for them.
     */
    public void saveToBundle(Bundle bundle) {
        if (text != null) {
            bundle.putString(KEY_TEXT, text.toString());
        }
        if (workingRecipients != null) {
            bundle.putStringArrayList(KEY_RECIPIENTS, new ArrayList<>(workingRecipients));
        }
    }

    public void restoreFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String saved = bundle.getString(KEY_TEXT);
        if (saved != null) {
            text = saved;
        }
        List<String> recipients = bundle.getStringArrayList(KEY_RECIPIENTS);
        if (recipients != null) {
            // The bundle's list is kept as it is, not copied as setRecipients does.
            workingRecipients = recipients;
        }
    }
}
