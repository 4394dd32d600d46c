package com.prinono.callfree.modules.msg.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.prinono.callfree.external.actvity.AppCompatPreferenceActivity;
import com.prinono.callfree.modules.event.OnPreferencesChangedEvent;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The messaging settings (R.xml.msg_preferences): notifications, silent mode, vibration, the
 * incoming-message popup, auto mode, delivery reports and the signature. The values live in the
 * app's SettingsStore, which the static getters read.
 */
public class MessagingPreferenceActivity extends AppCompatPreferenceActivity {

    public static final String NOTIFICATION_ENABLED = "pref_key_enable_notifications";
    public static final String SILENT_MODE = "pref_msg_is_mute";
    public static final String POPUP_ENABLED = "pref_key_popup";
    public static final String AUTO_MODE = "pref_auto_mode";
    public static final String SIGNATURE = "pref_sign_content";
    /** The signature before the last change, which the compose screen removes from its text. */
    public static final String PREVIOUS_SIGNATURE = "pref_save_sign_content";
    /** SettingsStore's default preference file, which the screen edits. */
    private static final String PREFERENCES_NAME = "default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.msg_preferences);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        Preference signature = findPreference(SIGNATURE);
        if (signature != null) {
            signature.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String text = newValue == null ? "" : newValue.toString();
                    saveSignature(MessagingPreferenceActivity.this, text);
                    ((EditTextPreference) preference).setText(text);
                    return false;
                }
            });
        }
        Preference autoMode = findPreference(AUTO_MODE);
        if (autoMode != null) {
            autoMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MessageUtils.setAutoMode(MessagingPreferenceActivity.this, Boolean.TRUE.equals(newValue));
                    return true;
                }
            });
        }
    }

    /**
     * The screen edits the store SettingsStore reads: the application's preferences, which may be
     * its local store rather than the platform file.
     */
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static String getSignature(Context context) {
        return SettingsStore.getInstance().getString(SIGNATURE, "");
    }

    /**
     * Stores the signature, keeping the previous one so open compose screens can swap it in their
     * text, and tells them through OnPreferencesChangedEvent.
     */
    public static void saveSignature(Context context, String signature) {
        SettingsStore store = SettingsStore.getInstance();
        store.putString(PREVIOUS_SIGNATURE, store.getString(SIGNATURE, ""));
        store.putString(SIGNATURE, signature == null ? "" : signature);
        EventBus.getDefault().post(new OnPreferencesChangedEvent(SIGNATURE));
    }

    public static boolean getNotificationEnabled(Context context) {
        return SettingsStore.getInstance().getBoolean(NOTIFICATION_ENABLED, true);
    }

    public static boolean isSilentMode(Context context) {
        return SettingsStore.getInstance().getBoolean(SILENT_MODE, false);
    }

    /** Whether an incoming message pops up over other apps. */
    public static boolean getPopupBackup(Context context) {
        return SettingsStore.getInstance().getBoolean(POPUP_ENABLED, true);
    }

    public static boolean isAutoMode(Context context) {
        return SettingsStore.getInstance().getBoolean(AUTO_MODE, false);
    }
}
