package com.prinono.callfree.modules.msg.ui;

import android.content.Context;
import android.content.res.Configuration;

import com.prinono.callfree.modules.sms.data.ContactInfo;

import java.util.Locale;

/**
 * Process-wide state of the messaging screens: the current orientation and locale. A locale change
 * drops the cached contact labels, which are localized.
 */
public class MessagingUi {

    private static MessagingUi instance;

    private final Context context;
    private boolean landscape;
    private Locale locale;

    private MessagingUi(Context context) {
        this.context = context;
        Configuration config = context.getResources().getConfiguration();
        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        locale = config.locale;
    }

    public static synchronized void create(Context context) {
        if (instance == null) {
            instance = new MessagingUi(context.getApplicationContext());
        }
    }

    /** @throws IllegalStateException before create() has run */
    public static synchronized MessagingUi getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MessagingUi is not created yet.");
        }
        return instance;
    }

    public void onConfigChanged(Configuration newConfig) {
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Locale newLocale = newConfig.locale;
        if (newLocale != null && !newLocale.equals(locale)) {
            locale = newLocale;
            ContactInfo.refreshContactCache();
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    public Context getContext() {
        return context;
    }
}
