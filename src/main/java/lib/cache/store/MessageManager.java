/*
 * A lazily created singleton holding the application context; hideThreadMessage sets the current
 * thread id in MessagingNotification to -2.
 */
package lib.cache.store;

import android.content.Context;

import com.prinono.callfree.modules.msg.transaction.MessagingNotification;

/**
 * Tracks whether a conversation's messages are on screen. While one is, its new messages only
 * ring instead of posting a notification; hideThreadMessage() says none is shown any more.
 */
public class MessageManager {

    private static MessageManager instance;
    private final Context context;

    private MessageManager(Context context) {
        // The application context is kept so the singleton never holds an activity; the first
        // caller's context decides it.
        this.context = context.getApplicationContext();
    }

    public static synchronized MessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    public void hideThreadMessage() {
        MessagingNotification.setCurrentThreadId(-2L);
    }
}
