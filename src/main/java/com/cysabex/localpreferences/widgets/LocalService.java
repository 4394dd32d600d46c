package com.cysabex.localpreferences.widgets;

import android.app.Service;
import android.content.SharedPreferences;

import app.prefs.PrefsManager;

/**
 *
 *
 * Service LocalService
 *  -- Service Wrapper --
 *
 */
public abstract class LocalService extends Service {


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
                // The original platform file is read through super and handed over for migration.
                // This avoids recursing into this override.
                return PrefsManager.getInstance().getOrMigratePreferences(name, mode, super.getSharedPreferences(name, mode));
            } else {
                // Names already migrated, or apps not requiring local storage, get PrefsManager's
                // store with no migration.
                return PrefsManager.getInstance().getPreferences(name, mode);
            }


        }

    }



}
