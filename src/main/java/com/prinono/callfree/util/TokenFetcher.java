/*
 * Asks Firebase Messaging for the current token asynchronously and hands it to the caller's
 * success listener; the method returns before the token arrives.
 */
package com.prinono.callfree.util;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches this device's push (FCM) token, which the backend needs at sign-in.
 */
public class TokenFetcher {

    /** The listener gets the token when it is had; a failure is not reported. */
    public static void fetchToken(OnSuccessListener<String> listener) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(listener);
    }
}
