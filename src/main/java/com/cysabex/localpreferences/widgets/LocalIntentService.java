package com.cysabex.localpreferences.widgets;

import android.app.IntentService;
import android.content.SharedPreferences;

import app.prefs.PrefsManager;

/**
 * Service LocalIntentService
 *  -- Intent Service --
 *
 */
public abstract class LocalIntentService extends IntentService {

    public LocalIntentService(String s) {
        super(s);
    }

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
                // The platform file is fetched through super as the migration source. A call to
                // this override would recurse.
                return PrefsManager.getInstance().getOrMigratePreferences(name, mode, super.getSharedPreferences(name, mode));
            } else {
                // This is reached for names already migrated, or when local storage is not
                // required. In both cases PrefsManager's store is returned as is.
                return PrefsManager.getInstance().getPreferences(name, mode);
            }


        }

    }


}
