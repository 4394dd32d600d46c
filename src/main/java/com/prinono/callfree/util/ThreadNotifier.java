/*
 * A process-wide broadcaster: code that changes message threads calls notifyThreadsChanged on the
 * single instance, and every registered Listener receives the same collection of thread ids
 * synchronously, in registration order.
 */
package com.prinono.callfree.util;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the conversation screens which message threads changed (new, read, deleted), so they
 * redraw those rows.
 */
public class ThreadNotifier {

    public interface Listener {
        void onThreadsChanged(Collection<Long> threadIds);
    }

    private static final ThreadNotifier INSTANCE = new ThreadNotifier();

    /**
     * Copy-on-write, so notifying iterates a snapshot: a listener added or removed during a
     * callback affects only later notifications, and no ConcurrentModificationException can occur;
     * addIfAbsent keeps a listener registered twice to one callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public static ThreadNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Called on the thread that changed the messages; listeners move to their own thread. */
    public void notifyThreadsChanged(Collection<Long> threadIds) {
        for (Listener listener : listeners) {
            listener.onThreadsChanged(threadIds);
        }
    }
}
