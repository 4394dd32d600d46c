/*
 * Caches each opened preference file by name in one shared map, so repeated lookups return the
 * same SharedPreferences object. The application instance must exist before the first lookup of
 * any name.
 */
package com.prinono.callfree.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinono.callfree.CallFreeApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's preference files by name, opened once each from the application.
 */
public class SharedPreferenceManager {
    private static final SharedPreferenceManager INSTANCE = new SharedPreferenceManager();

    private final Map<String, SharedPreferences> preferences = new HashMap<String, SharedPreferences>();

    public static SharedPreferenceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized because the HashMap is not thread-safe; without it, two threads asking for a
     * new name at once could both open the file and both store it.
     */
    public synchronized SharedPreferences getSharedPreferences(String name) {
        SharedPreferences prefs = preferences.get(name);
        if (prefs == null) {
            prefs = CallFreeApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
            preferences.put(name, prefs);
        }
        return prefs;
    }
}
