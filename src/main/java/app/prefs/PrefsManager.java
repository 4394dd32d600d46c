/*
 * Maps preference names to MMKV stores, which implement SharedPreferences. It also records, per
 * name in the default MMKV, whether the one-time copy from a platform SharedPreferences has run.
 * getPreferences returns the store without copying anything, so data still held in a source shows
 * up only after getOrMigratePreferences has run for that name.
 */
package app.prefs;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import java.util.Map;
import java.util.Set;

/**
 * The local preference store behind the cysabex Local* wrappers: each preferences name is an
 * MMKV store of that id. A platform preferences file is copied into its store once ("migrated");
 * after that the store alone is used.
 */
public final class PrefsManager {

    /**
     * The flag key for the name "settings" is "local_migrated_settings", kept in the default store
     * rather than the named one.
     */
    private static final String MIGRATED_PREFIX = "local_migrated_";
    private static final PrefsManager INSTANCE = new PrefsManager();

    private PrefsManager() {
    }

    public static PrefsManager getInstance() {
        return INSTANCE;
    }

    public boolean isMigrated(String name) {
        return MMKV.defaultMMKV().getBoolean(MIGRATED_PREFIX + name, false);
    }

    /** The local store of name (mode is kept for the SharedPreferences signature). */
    public SharedPreferences getPreferences(String name, int mode) {
        return MMKV.mmkvWithID(name);
    }

    /**
     * The local store of name, first filled from source unless that was done before.
     */
    @SuppressWarnings("unchecked")
    public synchronized SharedPreferences getOrMigratePreferences(String name, int mode, SharedPreferences source) {
        MMKV store = MMKV.mmkvWithID(name);
        // The method is synchronized, so two threads cannot both copy the same name.
        if (!isMigrated(name)) {
            if (source != null) {
                // Each value is copied according to its runtime type; values of any other type are
                // skipped.
                for (Map.Entry<String, ?> e : source.getAll().entrySet()) {
                    Object value = e.getValue();
                    String key = e.getKey();
                    if (value instanceof String) {
                        store.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        store.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        store.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        store.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        store.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Set) {
                        store.putStringSet(key, (Set<String>) value);
                    }
                }
                // The data is committed before the flag is written, so an interruption in between
                // leads to a repeat copy rather than a set flag with data missing.
                store.commit();
            }
            // The flag is set even when the source is null, so a later call with a real source
            // copies nothing.
            MMKV.defaultMMKV().putBoolean(MIGRATED_PREFIX + name, true);
            MMKV.defaultMMKV().commit();
        }
        return store;
    }
}
