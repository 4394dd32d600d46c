package com.cysabex.localpreferences.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Service CheckLocalService
 *  -- Intent Service --
 * Note: You should not use this class !
 *
 */
@Deprecated
public class CheckLocalService extends LocalIntentService {

    public CheckLocalService() {
        super("CheckLocalService");
    }

    private LocalApplication getLocalApplication() {
        return (LocalApplication) getApplication();
    }


    @Override
    protected void onHandleIntent(final Intent intent ) {
        if(intent != null){

            /*
                 Check preferences exists,
                 if not so enable local storage system,
                 otherwise enable it only if local storage is required.
             */
            final String fileName = getPackageName() + "_preferences";
            // Read through the base context so the platform file is checked, not the routed
            // store that LocalIntentService's override returns once local is enabled.
            final  SharedPreferences prefs = getBaseContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // An empty default preferences file turns local on. Otherwise the subclass's
            // isLocalStorageRequired decides.
            if(prefs.getAll().size() == 0) {
                getLocalApplication().setLocalEnabled(true); /* enable local */
            } else if(getLocalApplication().isLocalStorageRequired()){
                getLocalApplication().setLocalEnabled(true);
            } else {
                getLocalApplication().setLocalEnabled(false);
            }

        }
    }


}
