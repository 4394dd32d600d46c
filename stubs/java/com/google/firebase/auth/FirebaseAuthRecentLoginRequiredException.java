/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), phone sign-in only:
 * PhoneAuthProvider "sends" a code (kept in this process, see PhoneAuthProvider), and
 * FirebaseAuth.signInWithCredential signs in when the code matches. Not the vendor SDK.
 */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
