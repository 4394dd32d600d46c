package com.cysabex.localpreferences.widgets;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import app.prefs.PrefsManager;

public abstract class LocalApplication extends Application {

    /**
     * initialized is volatile and set only after MMKV and the toggle are ready. A thread that sees
     * true can use both without locking.
     */
    private volatile boolean initialized = false;
    private final Object initLock = new Object();
    private volatile boolean localEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected abstract boolean isLocalStorageRequired();

    @Override
    public Context getApplicationContext() {
        final Context context = super.getApplicationContext();
        initialize();
        final LocalApplication application = (LocalApplication) context;
        return context;
    }

    public void initialize() {
        // Fast path with no lock. The second check inside the lock stops two threads from both
        // initialising.
        if(initialized) {
            return;
        }

        synchronized (initLock) {
            if (!initialized) {
                /*
                    Initial MMKV wrapper class instance.
                 */
                final String dir = getFilesDir().getAbsolutePath() + "/SharedCpp";
                // MMKV must be initialised before loadLocalToggle, which reads and writes MMKV.
                MMKV.initialize(dir);
                loadLocalToggle();
                initialized = true;
            }
        }
    }


    private void loadLocalToggle() {
        // A stored toggle always wins. The preferences check below runs only the first time.
        if(MMKV.defaultMMKV().contains("local_key_toggle")) {
            localEnabled = MMKV.defaultMMKV().getBoolean("local_key_toggle", false);
        } else {
            /*
                 Check preferences exists,
                 if not so enable local storage system,
                 otherwise use current preferences or marker ! only if not set ! .
             */
            final String fileName = getPackageName() + "_preferences";
            // localEnabled is still false here, so this lookup goes to the platform preferences
            // file rather than the local store.
            final  SharedPreferences prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE);
            if(prefs.getAll().size() == 0) {
                // setLocalEnabled also stores the toggle, so later starts take the stored branch.
                setLocalEnabled(true); /* enable local */
            } else if(isLocalStorageRequired()){
                setLocalEnabled(true);
            } else {
                setLocalEnabled(false);
            }
        }
    }

    public boolean isLocalEnabled() {
        return localEnabled;
    }

    public void setLocalEnabled(final boolean enabled) {
        this.localEnabled = enabled;
        // The value is written to MMKV on every call, so it lasts across process restarts.
        MMKV.defaultMMKV().putBoolean("local_key_toggle", this.localEnabled);
    }


    /*
        Substitute current implementation of preferences
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {

        // This reads the field directly and does not call initialize. The toggle stays false until
        // initialize has run.
        if (!localEnabled) { /* !! Check locals enable mode */
            return super.getSharedPreferences(name, mode); /* return current preferences */
        } else {


            /*
                 Check localStorage must be use, if must be used: then check current preferences are been migrated,
                 if migrated, otherwise: migrate preferences and return migrated or default locals.
             */

            if (isLocalStorageRequired() && !PrefsManager.getInstance().isMigrated(name)) {
                // The platform file comes from super so that migration reads the original data
                // without re-entering this override.
                return PrefsManager.getInstance().getOrMigratePreferences(name, mode, super.getSharedPreferences(name, mode));
            } else {
                return PrefsManager.getInstance().getPreferences(name, mode);
            }


        }

    }


}
