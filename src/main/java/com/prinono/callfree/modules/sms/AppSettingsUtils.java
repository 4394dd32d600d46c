package com.prinono.callfree.modules.sms;

import android.content.Context;
import android.provider.Telephony;

/**
 * Messaging settings of the app: whether it is the phone's default SMS app, and the rules for
 * text (alias) addresses, which are off as on the platform's messaging app (2 to 48 characters).
 */
public class AppSettingsUtils {

    private static Context appContext;
    private static boolean addressCheckEnabled = false;
    private static int minAddressLength = 2;
    private static int maxAddressLength = 48;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the user chose this app as the phone's default SMS app. */
    public static boolean isDefaultSmsApp(Context context) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) {
            return false;
        }
        try {
            return ctx.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(ctx));
        } catch (RuntimeException e) {
            return false;
        }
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
