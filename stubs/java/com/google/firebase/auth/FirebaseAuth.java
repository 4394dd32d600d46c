/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), phone sign-in only:
 * PhoneAuthProvider "sends" a code (kept in this process, see PhoneAuthProvider), and
 * FirebaseAuth.signInWithCredential signs in when the code matches. Not the vendor SDK.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The task is complete before it is returned, unlike the SDK, whose sign-in finishes
     * asynchronously.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (!(credential instanceof PhoneAuthCredential)) {
            source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed."));
            return source.getTask();
        }
        try {
            PhoneAuthProvider.check((PhoneAuthCredential) credential);
            source.setResult(new AuthResult() {
            });
        } catch (FirebaseAuthException e) {
            source.setException(e);
        }
        return source.getTask();
    }
}
