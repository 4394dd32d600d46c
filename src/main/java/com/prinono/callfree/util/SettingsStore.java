/*
 * A process-wide singleton that reads and writes three named preference files: "default" (mode 0),
 * "data" (mode 1) and "setting" (mode 2). When CallFreeApplication reports local storage enabled,
 * each file comes from the application's own SharedPreferences; otherwise it comes from
 * SharedPreferenceManager. Every typed get or put first calls switchMode, which moves the shared
 * prefs, editor and mode fields to the requested file. The call then reads from it or writes with
 * a synchronous commit. Methods without a mode argument use mode 0, so they switch back to
 * "default" if another mode was last selected.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.prefs.SharedPreferenceManager;

public class SettingsStore {

    /**
     * The holder class is initialised on the first getInstance call, and the JVM's
     * class-initialisation rules create the instance exactly once.
     */
    private static class InstanceHolder {
        private static SettingsStore instance = new SettingsStore();
    }

    public static SettingsStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * These three fields always describe the same file: prefs is the current store, editor is its
     * editor, and mode is its number.
     */
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    private int mode = 0;

    /**
     * The same mode returns at once and keeps the existing editor. A number other than 0–2 leaves
     * mode and prefs as they were but still replaces the editor with a fresh one on the current
     * prefs. Example: in mode 0, putStringInMode(k, v, 1) writes to "data", and a later
     * putString(k2, v2) switches back to "default".
     */
    private void switchMode(int newMode) {
        if (mode == newMode) {
            return;
        }
        switch (newMode) {
            case 0:
                mode = newMode;
                prefs = getDefaultPrefs();
                break;
            case 1:
                mode = newMode;
                prefs = openDataPrefs();
                break;
            case 2:
                mode = newMode;
                prefs = getSettingPrefs();
                break;
        }

        editor = prefs.edit();
    }

    private SettingsStore() {
        CallFreeApplication.getInstance().getApplicationContext();
        // Starts on the "default" file, which matches the initial mode of 0.
        prefs = getDefaultPrefs();
        editor = prefs.edit();
    }

    public void putLong(final String key, final long value) {
        putLongInMode(key, value, 0);
    }

    public void putLongInMode(final String key, final long value, int newMode) {
        switchMode(newMode);
        if (editor == null) {
            return;
        }
        editor.putLong(key, value);
        editor.commit();
    }

    public void putString(final String key, final String value) {
        putStringInMode(key, value, 0);
    }

    public void putStringInMode(final String key, final String value, int newMode) {
        switchMode(newMode);
        if (editor == null) {
            return;
        }
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Does not call switchMode, so it removes the key from whichever file the last typed call
     * selected.
     */
    public void remove(final String key) {
        if (editor == null) {
            return;
        }
        editor.remove(key);
        editor.commit();
    }

    /**
     * Like remove, this checks whichever file was last selected and does not switch.
     */
    public boolean contains(String key) {
        if (prefs == null) {
            return false;
        }
        return prefs.contains(key);
    }

    public boolean getBoolean(final String key, final boolean defValue) {
        return getBooleanInMode(key, defValue, 0);
    }

    public boolean getBooleanInMode(final String key, final boolean defValue, int newMode) {
        switchMode(newMode);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(key, defValue);
    }

    public SharedPreferences openDataPrefs() {
        SharedPreferences dataPrefs;

        if (CallFreeApplication.getInstance().isLocalEnabled()) {
            dataPrefs = CallFreeApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        } else {
            dataPrefs =  SharedPreferenceManager.getInstance().getSharedPreferences("data");
        }

        return dataPrefs;
    }

    /**
     * When a non-default mode is active, this returns a new editor on "default" and leaves the
     * shared editor and mode alone. In mode 0, it returns the shared editor. If no editor exists
     * yet, it creates one on "default" and stores it.
     */
    public SharedPreferences.Editor getEditor() {
        if (editor != null) {
            if (mode != 0) {
                return getDefaultPrefs().edit();
            }
        } else {
            editor = getDefaultPrefs().edit();
        }
        return editor;
    }

    public SharedPreferences getDefaultPrefs() {
        SharedPreferences defaultPrefs;

        if (CallFreeApplication.getInstance().isLocalEnabled()) {
            defaultPrefs = CallFreeApplication.getInstance().getSharedPreferences("default", Context.MODE_PRIVATE);
        } else {
            defaultPrefs =  SharedPreferenceManager.getInstance().getSharedPreferences("default");
        }

        return defaultPrefs;
    }

    public float getFloat(final String key, final float defValue) {
        return getFloatInMode(key, defValue, 0);
    }

    public float getFloatInMode(final String key, final float defValue, int newMode) {
        switchMode(newMode);
        if (prefs == null) {
            return defValue;
        }
        return prefs.getFloat(key, defValue);
    }

    /**
     * Without a default, a missing key reads as -1.
     */
    public int getInt(final String key) {
        return getIntInMode(key, -1, 0);
    }

    public int getInt(final String key, final int defValue) {
        return getIntInMode(key, defValue, 0);
    }

    public int getIntInMode(final String key,final int defValue, int newMode) {
        switchMode(newMode);
        if (prefs == null) {
            return defValue;
        }
        return prefs.getInt(key, defValue);
    }

    public long getLong(final String key, final long defValue) {
        return getLongInMode(key, defValue, 0);
    }

    public long getLongInMode(final String key, final long defValue, int newMode) {
        switchMode(newMode);
        if (prefs == null) {
            return defValue;
        }
        return prefs.getLong(key, defValue);
    }

    /**
     * Opens any named file by the same local-or-manager rule, and does not change the shared mode,
     * prefs or editor.
     */
    public SharedPreferences getPrefs(final String name) {
        SharedPreferences tempPrefs;

        if (CallFreeApplication.getInstance().isLocalEnabled()) {
            tempPrefs = CallFreeApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        } else {
            tempPrefs =  SharedPreferenceManager.getInstance().getSharedPreferences(name);
        }

        return tempPrefs;
    }

    public SharedPreferences getSettingPrefs() {
        SharedPreferences settingPrefs;

        if (CallFreeApplication.getInstance().isLocalEnabled()) {
            settingPrefs = CallFreeApplication.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        } else {
            settingPrefs =  SharedPreferenceManager.getInstance().getSharedPreferences("setting");
        }

        return settingPrefs;
    }

    /**
     * Without a default, a missing key reads as null.
     */
    public String getString(final String key) {
        return getStringInMode(key, null, 0);
    }

    public String getString(final String key, final String defValue) {
        return getStringInMode(key, defValue, 0);
    }

    public String getStringInMode(final String key, final String defValue, int newMode) {
        switchMode(newMode);
        if (prefs == null) {
            return defValue;
        }
        return prefs.getString(key, defValue);
    }

    public void putBoolean(final String key, final boolean value) {
        putBooleanInMode(key, value, 0);
    }

    public void putBooleanInMode(final String key, final boolean value, int newMode) {
        switchMode(newMode);
        if (editor == null) {
            return;
        }
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putFloat(final String key, final float value) {
        putFloatInMode(key, value, 0);
    }

    public void putFloatInMode(final String key, final float value, int newMode) {
        switchMode(newMode);
        if (editor == null) {
            return;
        }
        editor.putFloat(key, value);
        editor.commit();
    }

    public void putInt(final String key, final int value) {
        putIntInMode(key, value, 0);
    }

    public void putIntInMode(final String key, final int value, int newMode) {
        switchMode(newMode);
        if (editor == null) {
            return;
        }
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Always returns the "default" file, regardless of the current mode, and leaves the shared
     * state unchanged.
     */
    public SharedPreferences getPreferences() {
        return getDefaultPrefs();
    }
}
