package com.cysabex.localpreferences.widgets;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PrefsManager;

/**
 * Class LocalAppCompatActivity
 *  -- Wrapper AppCompatActivity --
 *
 */
@SuppressLint("RestrictedApi")
public abstract class LocalAppCompatActivity extends AppCompatActivity {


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
                // The platform file is passed as the migration source. It is taken from super
                // because calling this override again would recurse.
                return PrefsManager.getInstance().getOrMigratePreferences(name, mode, super.getSharedPreferences(name, mode));
            } else {
                // This path covers local enabled but not required, and names already migrated.
                // Both use PrefsManager's store directly.
                return PrefsManager.getInstance().getPreferences(name, mode);
            }


        }



    }


}
