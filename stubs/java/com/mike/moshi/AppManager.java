/*
 * Stand-in for com.mike.moshi.AppManager, an outside start-up SDK the app initialises from
 * attachBaseContext. It keeps the application context it is given. Not the vendor SDK.
 */
package com.mike.moshi;

import android.content.Context;

public class AppManager {
    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context;
    }
}
