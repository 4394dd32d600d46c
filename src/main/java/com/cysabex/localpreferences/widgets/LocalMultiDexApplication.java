/*
 * Adds MultiDex installation to the local-preferences application base, right after the base
 * context is attached.
 */
package com.cysabex.localpreferences.widgets;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Class LocalMultiDexApplication
 *
 *
 */
public abstract class LocalMultiDexApplication extends LocalApplication {

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
