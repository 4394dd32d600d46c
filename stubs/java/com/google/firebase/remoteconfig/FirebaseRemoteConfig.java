/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), old API
 * (setDefaults(int), fetch(long), activateFetched). Not the vendor SDK.
 *
 * Values come, in this order, from: the activated values, then the defaults set with
 * setDefaults (the app's res/xml/firebase_remote_config_defaults). There is no Firebase server:
 * fetch reads the "remote" values from the app's SharedPreferences file
 * "firebase_remote_config_remote" (string values keyed by parameter; empty unless a test or a
 * local backend stand-in writes it), and activateFetched makes them the active ones, kept in
 * "firebase_remote_config_active" across restarts.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    /** Where fetch reads the remote values from. */
    public static final String REMOTE_PREFS = "firebase_remote_config_remote";
    private static final String ACTIVE_PREFS = "firebase_remote_config_active";
    private static final String META_PREFS = "firebase_remote_config_meta";
    private static final String KEY_LAST_FETCH = "last_fetch_millis";

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0D;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context.getApplicationContext();
        for (Map.Entry<String, ?> e : prefs(ACTIVE_PREFS).getAll().entrySet()) {
            active.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    /** The instance of the default FirebaseApp (which must be initialized). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        if (settings != null) {
            this.settings = settings;
        }
    }

    /**
     * Reads the defaults from an XML resource of the form
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...&lt;/defaultsMap&gt;.
     */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(resourceId);
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "can't read defaults " + resourceId + ": " + e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        defaults.clear();
        defaults.putAll(values);
    }

    /**
     * Reads the remote values unless the last fetch is younger than cacheExpirationSeconds (always
     * in developer mode). The task succeeds; the values wait for activateFetched.
     */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        long last = prefs(META_PREFS).getLong(KEY_LAST_FETCH, 0L);
        boolean cacheValid = fetched != null && !settings.isDeveloperModeEnabled()
                && now - last < cacheExpirationSeconds * 1000L;
        if (!cacheValid) {
            Map<String, String> remote = new HashMap<>();
            for (Map.Entry<String, ?> e : prefs(REMOTE_PREFS).getAll().entrySet()) {
                remote.put(e.getKey(), String.valueOf(e.getValue()));
            }
            fetched = remote;
            prefs(META_PREFS).edit().putLong(KEY_LAST_FETCH, now).apply();
        }
        return Tasks.forResult(null);
    }

    /**
     * Makes the last fetched values the active ones. False when nothing new was fetched.
     */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        SharedPreferences.Editor editor = prefs(ACTIVE_PREFS).edit().clear();
        for (Map.Entry<String, String> e : fetched.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.apply();
        fetched = null;
        return true;
    }

    private synchronized String raw(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.get(key);
    }

    public String getString(String key) {
        String value = raw(key);
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }

    public boolean getBoolean(String key) {
        String value = raw(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        String v = value.trim();
        if (TRUE.matcher(v).matches()) {
            return true;
        }
        if (FALSE.matcher(v).matches()) {
            return false;
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String value = raw(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_LONG;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public double getDouble(String key) {
        String value = raw(key);
        if (value == null) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }
}
