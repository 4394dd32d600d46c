/*
 * Keeps the Messages thread list for one Listener and runs thread deletes through a single
 * QueryHandler, whose callbacks come back tagged with a token. setActive(true) registers a store
 * observer and first deletes obsolete threads. The list query starts only when that delete
 * completes, and runs again on each store change while active. A delete request first runs the
 * locked-message query, whose cookie carries the thread ids into a confirmation dialog. Confirming
 * starts the delete and a countdown that reports completion with a null cursor. The manager owns
 * each list cursor it hands out, closes the previous one and closes the last in release().
 */
package com.prinono.callfree.modules.conversation.data;

import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.prinono.callfree.dao.providers.local.LocalContract;
import com.prinono.callfree.modules.conversation.adapter.ConversationListAdapter;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.modules.sms.data.Conversation;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Loads the thread list for the Messages tab and deletes the threads picked there. While active it
 * reloads the list whenever the message store changes. Results go to the Listener by token: 1701
 * the thread list, 1802 the locked-message check before a delete, 1801 a finished delete.
 */
public class ConversationManager implements ConversationListAdapter.DeleteListener {

    /**
     * The tokens route results inside QueryHandler. The listener sees 1701, 1801 and 1802; 1803 is
     * handled only in onDeleteComplete and never reaches it.
     */
    public static final int THREAD_LIST_QUERY_TOKEN = 1701;
    public static final int DELETE_CONVERSATION_TOKEN = 1801;
    public static final int HAVE_LOCKED_MESSAGES_TOKEN = 1802;
    private static final int DELETE_OBSOLETE_THREADS_TOKEN = 1803;

    public interface Listener {
        void onQueryComplete(int token, Cursor data);

        void showEmptyLoading();

        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private final Context context;
    /**
     * One handler serves every async operation here. stop() cancels only the list query, so delete
     * and locked-message callbacks can still arrive later.
     */
    private final QueryHandler queryHandler;
    private final ContentObserver storeObserver;
    private Listener listener;
    private boolean active;
    /** The last thread list handed out; closed when a newer one replaces it. */
    private Cursor listCursor;
    /**
     * Set to the number of threads when a delete is confirmed and counted down once per
     * DELETE_CONVERSATION_TOKEN completion.
     */
    private int pendingDeletes;

    public ConversationManager(Context context) {
        this.context = context;
        this.queryHandler = new QueryHandler(context);
        // Changes are posted on the main looper, so onChange runs on the main thread. Checking
        // active skips reloads for a change delivered while inactive.
        this.storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                if (active) {
                    startListQuery();
                }
            }
        };
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Becoming active drops threads left without messages, then loads the list and follows the
     * store's changes.
     */
    public void setActive(boolean active) {
        // The early return keeps the observer from being registered twice, or unregistered when it
        // was never registered.
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            context.getContentResolver().registerContentObserver(LocalContract.MMSSMS_URI, true, storeObserver);
            if (listener != null) {
                listener.showEmptyLoading();
            }
            // The list query is not started here but from this delete's completion, so the first
            // list is loaded only after obsolete threads are gone.
            queryHandler.startDelete(DELETE_OBSOLETE_THREADS_TOKEN, null, LocalContract.Threads.OBSOLETE_URI, null, null);
        } else {
            context.getContentResolver().unregisterContentObserver(storeObserver);
        }
    }

    public void stop() {
        setActive(false);
        queryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
    }

    public void release() {
        stop();
        // With the listener cleared, any list result that still arrives is closed in
        // onQueryComplete instead of being delivered.
        listener = null;
        if (listCursor != null) {
            listCursor.close();
            listCursor = null;
        }
    }

    private void startListQuery() {
        Conversation.startQueryForAll(queryHandler, THREAD_LIST_QUERY_TOKEN);
    }

    /**
     * Asks first whether the threads hold locked messages, then confirms the delete.
     */
    @Override
    public void onDelete(Set<Long> threadIds) {
        // The ids are copied into an ArrayList because the locked-message callback confirms only
        // when its cookie is an ArrayList.
        Conversation.startQueryHaveLockedMessages(queryHandler, new ArrayList<>(threadIds), HAVE_LOCKED_MESSAGES_TOKEN);
    }

    /**
     * Locked messages are kept unless the box offered for them is ticked.
     */
    private void confirmDelete(final ArrayList<Long> threadIds, boolean hasLocked) {
        // The box is always created but added to the dialog only when locked messages exist. When
        // it is not added it stays unchecked, so the delete passes false.
        final CheckBox deleteLocked = new CheckBox(context);
        deleteLocked.setText(R.string.delete_locked_messages);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_delete_conversations, threadIds.size()))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The counter is set before the delete starts, so every completion counts
                        // down from the full number of threads.
                        pendingDeletes = threadIds.size();
                        Conversation.startDelete(queryHandler, DELETE_CONVERSATION_TOKEN,
                                deleteLocked.isChecked(), threadIds);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        if (hasLocked) {
            builder.setView(deleteLocked);
        }
        builder.show();
    }

    private class QueryHandler extends Conversation.ConversationQueryHandler {
        QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (token == THREAD_LIST_QUERY_TOKEN) {
                // With no listener, nobody owns the cursor, so it is closed here.
                if (listener == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                listener.onQueryComplete(token, cursor);
                // The new cursor is delivered before the old one is closed. The identity check
                // keeps the cursor just handed out from being closed if the same object comes
                // back.
                if (listCursor != null && listCursor != cursor) {
                    listCursor.close();
                }
                listCursor = cursor;
            } else if (token == HAVE_LOCKED_MESSAGES_TOKEN) {
                // hasLocked is read before the close below. The listener gets a cursor that is
                // closed right after its call returns, so it must not keep it.
                boolean hasLocked = cursor != null && cursor.getCount() > 0;
                if (listener != null) {
                    listener.onQueryComplete(token, cursor);
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The dialog opens only while a listener is still set, so nothing is shown after
                // release().
                if (cookie instanceof ArrayList && listener != null) {
                    confirmDelete((ArrayList<Long>) cookie, hasLocked);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (token == DELETE_OBSOLETE_THREADS_TOKEN) {
                // The obsolete-thread delete finishing is what starts the first list query,
                // provided the manager is still active.
                if (active) {
                    startListQuery();
                }
            } else if (token == DELETE_CONVERSATION_TOKEN && --pendingDeletes <= 0) {
                MessagingNotification.updateNewMessageIndicator(context, -2L);
                if (listener != null) {
                    // A null cursor under the delete token signals that the delete has finished.
                    listener.onQueryComplete(token, null);
                }
            }
        }
    }
}
