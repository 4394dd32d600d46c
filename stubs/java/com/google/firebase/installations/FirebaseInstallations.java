/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations): getId gives
 * this installation's id, made once at random and kept in the app's preferences. Not the vendor SDK.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final String PREFS = "com.google.firebase.installations.stand-in";
    private static final String KEY_FID = "fid";
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private String fid;

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getId() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (fid == null) {
            SharedPreferences prefs = prefs();
            fid = prefs != null ? prefs.getString(KEY_FID, null) : null;
            if (fid == null) {
                fid = newFid();
                if (prefs != null) {
                    prefs.edit().putString(KEY_FID, fid).apply();
                }
            }
        }
        source.setResult(fid);
        return source.getTask();
    }

    private static SharedPreferences prefs() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (IllegalStateException e) {
            // No FirebaseApp: the id lasts for this process only.
            return null;
        }
    }

    /** 22 url-safe base64 characters, the first four bits 0111 as installation ids have. */
    private static String newFid() {
        byte[] bytes = new byte[17];
        new SecureRandom().nextBytes(bytes);
        bytes[16] = bytes[0];
        bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
        String s = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return s.substring(0, 22);
    }
}
