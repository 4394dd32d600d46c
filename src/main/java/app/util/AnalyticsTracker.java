/*
 * Sends one named event, with an optional bundle of attributes, to both Facebook App Events and
 * Firebase Analytics, then writes it to logcat. Each sender checks for a null context and catches
 * every exception, logging a debug line. A failure in one sender therefore never stops the other
 * or reaches the caller.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.common.firebase.database.CommonUser;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.prinono.callfree.util.Logger2;

public class AnalyticsTracker {



    /**
     *  Log the event without a bundle
     * @param event Event name
     */
    public static void logEvent(Context context, String event)   {
        // Converts to the application context before handing it to both loggers.
        Context appContext = context.getApplicationContext();
        logEventWithBundle(appContext, event,null);
    }

    /**
     *  Log the event with bundle
     * @param event Event name using a bundle with additional attributes
     */
    public static void logEventWithBundle(final Context appContext, String event, Bundle bundle) {

        logFacebookEvent(appContext, event, bundle);
        logFirebaseEvent(appContext, event, bundle);
        Log.e("logevent","putCombineTrack: " + event );

    }

    /**
     * Log Facebook events
     */
    private static void logFacebookEvent(Context context, String event, Bundle params) {
        if (context != null) {
            try
            {
                final AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(context);
                // A null bundle selects the overload without parameters.
                if (params != null)
                    appEventsLogger.logEvent(event, params);
                else
                    appEventsLogger.logEvent(event);
            }catch (Exception e) {

                Logger2.logDebug("AnalyseUtils",
                        "Exception happens during add FB Event.");
            }
        }
    }
    /**
    * Log Firebase
    */
    private static void logFirebaseEvent(Context context, String event, Bundle params) {
        if (context != null) {
            try {
                //Log firebase
                FirebaseAnalytics firebaseAnalytics =
                        FirebaseAnalytics.getInstance(context);

                // If getCurrentUser throws or returns null, the catch below absorbs it and the
                // event is not logged; a null uid only skips setUserId.
                String userId = CommonUser.getCurrentUser().getUid();
                if (userId != null)
                firebaseAnalytics.setUserId(userId);

                // Unlike the Facebook path, a null bundle is passed through as is.
                firebaseAnalytics.logEvent(event, params);

            } catch (Exception e) {

                Logger2.logDebug("AnalyseUtils",
                        "Exception happens during add putFirebaseTracker Event.");
            }
        }
    }


}
