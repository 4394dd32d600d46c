/*
 * Static holder of messaging settings. init stores the application context, and the address rules
 * are private fields with no setter, so their getters always return the values set at class load.
 */
package com.prinono.callfree.modules.sms;

import android.content.Context;

/**
 * Messaging settings of the app: whether it is the SMS app for its texts, and the rules for
 * text (alias) addresses, which are off as on the platform's messaging app (2 to 48 characters).
 */
public class AppSettingsUtils {

    private static Context appContext;
    private static boolean addressCheckEnabled = false;
    private static int minAddressLength = 2;
    private static int maxAddressLength = 48;

    public static void init(Context context) {
        // The application context is kept, so the static field does not hold on to an Activity
        // passed in.
        appContext = context.getApplicationContext();
    }

    /**
     * Whether the app handles the texts it notifies about and answers. Its texts live in its own
     * store (content://tf_sms) and go through its backend, so for them it is always the SMS app;
     * the phone's default-SMS role (which the app cannot hold: it has no SMS_DELIVER receiver)
     * concerns the system's texts only.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return true;
    }

    public static boolean isAddressCheckEnabled() {
        return addressCheckEnabled;
    }

    public static int getMinAddressLength() {
        return minAddressLength;
    }

    public static int getMaxAddressLength() {
        return maxAddressLength;
    }
}
