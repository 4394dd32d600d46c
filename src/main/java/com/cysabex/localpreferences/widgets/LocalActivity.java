package com.cysabex.localpreferences.widgets;

import android.app.Activity;
import android.content.SharedPreferences;

import app.prefs.PrefsManager;

/**
 *
 *
 * Class LocalActivity
 *  -- Wrapper Activity --
 *
 */
public class LocalActivity extends Activity {


    private LocalApplication getLocalApplication() {
        return (LocalApplication) getApplication();
    }


    /*
        Substitute current implementation of preferences
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {

        if (!getLocalApplication().isLocalEnabled()) { /* !! Check locals enable mode */
            return super.getSharedPreferences(name, mode); /* return current preferences */
        } else {


            /*
                 Check localStorage must be use, if must be used: then check current preferences are been migrated,
                 if migrated, otherwise: migrate preferences and return migrated or default locals.
             */

            if (getLocalApplication().isLocalStorageRequired() && !PrefsManager.getInstance().isMigrated(name)) {
                // The source must come from super. Calling this.getSharedPreferences would
                // re-enter this override.
                return PrefsManager.getInstance().getOrMigratePreferences(name, mode, super.getSharedPreferences(name, mode));
            } else {
                // When local storage is not required, or the name is already migrated,
                // PrefsManager's store is returned without a migration step.
                return PrefsManager.getInstance().getPreferences(name, mode);
            }


        }

    }




}
