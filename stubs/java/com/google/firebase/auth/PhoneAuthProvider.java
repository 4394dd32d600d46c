/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), phone sign-in only:
 * PhoneAuthProvider "sends" a code (kept in this process, see PhoneAuthProvider), and
 * FirebaseAuth.signInWithCredential signs in when the code matches. Not the vendor SDK.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * verifyPhoneNumber makes a six-digit code for the number and reports onCodeSent with a new
 * verification id. The code is not texted anywhere: it is logged under the tag "PhoneAuthProvider"
 * and kept in this process's outbox (getLastCodeSentTo), where whoever stands in for the phone
 * reads it. A code stays good until its timeout passes or it signs in once.
 */
public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    private static final Map<String, String> OUTBOX = new HashMap<>();

    static final class Session {
        final String phoneNumber;
        final String code;
        final long expiresAt;

        Session(String phoneNumber, String code, long expiresAt) {
            this.phoneNumber = phoneNumber;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    /**
     * Nothing here ever fires onVerificationCompleted, and there is no onCodeAutoRetrievalTimeOut,
     * unlike the SDK's callbacks, which can complete by instant verification or auto-retrieval and
     * report when auto-retrieval times out.
     */
    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without a verification id and a code");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s()-]", "");
        if (!digits.matches("\\+[1-9][0-9]{6,14}")) {
            final FirebaseAuthInvalidCredentialsException e = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.");
            main.post(() -> callbacks.onVerificationFailed(e));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (SESSIONS) {
            // The timeout sets how long the code stays valid here, at least one unit, whereas in
            // the SDK it only bounds the wait for SMS auto-retrieval, at most two minutes.
            SESSIONS.put(verificationId, new Session(digits, code,
                    System.currentTimeMillis() + unit.toMillis(Math.max(timeout, 1))));
            OUTBOX.put(digits, code);
        }
        Log.i(TAG, "Verification code for " + digits + ": " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** The outbox of this stand-in: the last code made for the number ("+15551234567"), or null. */
    public static String getLastCodeSentTo(String phoneNumber) {
        synchronized (SESSIONS) {
            return OUTBOX.get(phoneNumber);
        }
    }

    /** Checks a credential; a matching code is used up. Returns the phone number it proves. */
    static String check(PhoneAuthCredential credential) throws FirebaseAuthException {
        synchronized (SESSIONS) {
            Session session = SESSIONS.get(credential.getVerificationId());
            if (session == null) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid.");
            }
            if (System.currentTimeMillis() > session.expiresAt) {
                SESSIONS.remove(credential.getVerificationId());
                throw new FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED",
                        "The sms code has expired. Please re-send the verification code to try again.");
            }
            if (!session.code.equals(credential.getSmsCode())) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            SESSIONS.remove(credential.getVerificationId());
            return session.phoneNumber;
        }
    }
}
