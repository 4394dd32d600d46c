/*
 * Starts Android services while absorbing failures: a plain start that throws is retried as a
 * foreground start. Each attempt is recorded through AnalyticsTracker with a Bundle holding the
 * caller's parameter and, when non-empty, the current user's uid.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.util.AnalyticsTracker;

import com.common.firebase.database.CommonUser;

public class ServiceStarter {
    /**
     * Null arguments do nothing. Failures go to Logger2.logDebug, whose body is empty, so nothing
     * is recorded.
     */
    public static void startForegroundServiceSafely(Context context, Intent service) {
        if (context != null && service != null) {
            try {
                ContextCompat.startForegroundService(context, service);
            } catch (Exception ex) {
                Logger2.logDebug("TAG", "startForegroundService Exception: " + ex.toString());
            }
        }
    }

    public static void startServiceSafely(Context context, Intent service, String param) {
        if (context != null && service != null) {
            Bundle bundle = new Bundle();
            bundle.putString("service_start_param", param);
            if (!TextUtils.isEmpty(CommonUser.getCurrentUser().getUid())) {
                bundle.putString("user_uid", CommonUser.getCurrentUser().getUid());
            }
            try {
                // The "start_service" event is logged only after startService returns without
                // throwing.
                context.startService(service);
                AnalyticsTracker.logEventWithBundle(context, "start_service", bundle);
            } catch (Exception ex) {
                // Any exception from startService logs "start_foreground_service" and retries
                // through the foreground path, which carries the same Bundle.
                AnalyticsTracker.logEventWithBundle(context, "start_foreground_service", bundle);
                ServiceStarter.startForegroundServiceSafely(context, service);
            }
        }
    }
}
