/*
 * Starts Firebase Analytics and RemoteConfigManager; initialize is package-private and is reached
 * through SdkRegistry.register.
 */
package app.sdk.core;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.config.RemoteConfigManager;

/**
 * The Firebase-backed services the app uses, made ready once FirebaseApp is initialized:
 * Analytics and Remote Config (defaults set, first fetch started).
 */
public class SdkModule {

    void initialize(Context context) {
        FirebaseAnalytics.getInstance(context);
        RemoteConfigManager.getInstance();
    }
}
