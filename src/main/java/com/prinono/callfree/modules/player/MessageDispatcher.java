/*
 * A process-wide Handler singleton that routes each message by its what code. MessageRanges picks
 * the system, player or media family. Every listener registered for that exact code in that
 * family's map is then called in the order it was added. Record and service codes reach no
 * listener. After dispatch, every message, matched or not, gets a binder transaction on its
 * replyTo messenger that carries the same code. Listeners are kept per code with no duplicates.
 */
package com.prinono.callfree.modules.player;

import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDispatcher extends Handler {
    /**
     * Created on the first getInstance call. Since Handler's no-argument constructor binds to the
     * calling thread's Looper, that first caller's thread runs every handleMessage.
     */
    private static MessageDispatcher instance = null;

    /**
     * Each map links an exact what code to its listeners, in the order they were added.
     */
    private Map<Integer, List<SystemEventListener>> systemListeners = null;
    private Map<Integer, List<MediaEventListener>> mediaListeners = null;
    private Map<Integer, List<PlayerEventListener>> playerListeners = null;

    private MessageDispatcher() {
        systemListeners = new HashMap<>();
        playerListeners = new HashMap<>();
        mediaListeners = new HashMap<>();
    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    /**
     * A code with no registered list is ignored.
     */
    private void dispatchPlayerEvent(Message msg) {
        List<PlayerEventListener> listeners = playerListeners.get(msg.what);
        if (listeners != null) {
            for (PlayerEventListener listener : listeners) {
                listener.handlePlayerEvent2(msg);
            }
        }
    }

    private void dispatchSystemEvent(Message msg) {
        synchronized (systemListeners) {
            List<SystemEventListener> listeners = systemListeners.get(msg.what);
            if (listeners != null) {
                for (SystemEventListener listener : listeners) {
                    listener.handleSystemEvent2(msg);
                }
            }
        }
    }

    private void dispatchMediaEvent(Message msg) {
        List<MediaEventListener> listeners = mediaListeners.get(msg.what);
        if (listeners != null) {
            for (MediaEventListener listener : listeners) {
                listener.handleMediaEvent(msg);
            }
        }
    }

    /**
     * Sends an empty transaction whose code equals msg.what, with flags 0, so the call to the
     * sender's binder is synchronous. A RemoteException is discarded.
     */
    private void replyToSender(Message msg) {
        if (msg == null)
            return;
        Messenger replyTo = msg.replyTo;
        if (replyTo != null && replyTo.getBinder() != null) {
            IBinder binder = replyTo.getBinder();
            try {
                binder.transact(msg.what, Parcel.obtain(), Parcel.obtain(), 0);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Creates the list for a code on first use. Adding the same listener twice for one code keeps
     * one entry, so it is called once per message.
     */
    public void addPlayerListener(int event, PlayerEventListener listener) {
        synchronized (this) {
            List<PlayerEventListener> listeners = playerListeners.get(event);
            if (listeners == null) {
                listeners = new ArrayList<PlayerEventListener>();
                playerListeners.put(event, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void addSystemListener(int event, SystemEventListener listener) {
        synchronized (systemListeners) {
            List<SystemEventListener> listeners = systemListeners.get(event);
            if (listeners == null) {
                listeners = new ArrayList<>();
                systemListeners.put(event, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes the code's entry once its last listener is gone, so a later lookup for that code
     * returns null again.
     */
    public void removePlayerListener(int event, PlayerEventListener listener) {
        synchronized (playerListeners) {
            List<PlayerEventListener> listeners = playerListeners.get(event);
            if (listeners != null && listeners.contains(listener)) {
                listeners.remove(listener);
            }
            if (listeners != null && listeners.isEmpty()) {
                playerListeners.remove(event);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (MessageRanges.isSystemEvent(msg)) {
            dispatchSystemEvent(msg);
        } else if (MessageRanges.isPlayerEvent(msg)) {
            dispatchPlayerEvent(msg);
        } else if (MessageRanges.isRecordEvent(msg)) {
        } else if (MessageRanges.isServiceEvent(msg)) {
        } else if (MessageRanges.isMediaEvent(msg)) {
            dispatchMediaEvent(msg);
        }
        // Runs for every message, including ones no branch matched.
        replyToSender(msg);
    }


}
