/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). Not the vendor SDK:
 * nothing is sent anywhere; each logged event is written to the log and kept in memory (the
 * last 500, with the user id set at the time), see recordedEvents().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final int MAX_EVENTS = 500;

    /** One logged event. */
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final String userId;
        public final long timeMillis;

        Event(String name, Bundle params, String userId) {
            this.name = name;
            this.params = params == null ? null : new Bundle(params);
            this.userId = userId;
            this.timeMillis = System.currentTimeMillis();
        }
    }

    private static FirebaseAnalytics instance;
    private static final LinkedList<Event> EVENTS = new LinkedList<>();

    private String userId;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "event " + name + " " + (params == null ? "{}" : params.toString()));
        synchronized (EVENTS) {
            EVENTS.add(new Event(name, params, userId));
            while (EVENTS.size() > MAX_EVENTS) {
                EVENTS.removeFirst();
            }
        }
    }

    /** The events logged in this process, oldest first (stand-in only). */
    public static List<Event> recordedEvents() {
        synchronized (EVENTS) {
            return Collections.unmodifiableList(new ArrayList<>(EVENTS));
        }
    }
}
