/*
 * Preference screen inflated from the help_us XML whose two entries, keyed pref_rate and
 * pref_translation_help, open the store rating page for this app or the translation help page
 * through StoreLauncher.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.prinono.callfree.modules.store.StoreLauncher;
import com.textfun.text.free.call.R;

public class HelpPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference ratePreference;
    private Preference translationPreference;

    /**
     * Must run after addPreferencesFromResource, because the keys can only be found once the XML
     * is inflated; a missing key would leave a null preference here.
     */
    private void bindPreferences() {
        ratePreference = this.findPreference("pref_rate");
        translationPreference   = this.findPreference("pref_translation_help");
        ratePreference.setOnPreferenceClickListener(this);
        translationPreference.setOnPreferenceClickListener(this);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help_us);
        bindPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if ("pref_rate".equals(key)) {
            StoreLauncher.rateApp(getActivity(), getActivity().getPackageName());
        } else if ("pref_translation_help".equals(key)) {
            StoreLauncher.openTranslationHelp(HelpPreferenceFragment.this.getActivity());
        }
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the launch.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
