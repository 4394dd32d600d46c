package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.prinono.callfree.util.CallUtils;

/**
 * Invites friends through the Facebook app: its share screen opens with the user's invite
 * message (code and bonus).
 */
public class FacebookInviteHandler {
    private static final String TAG = "FacebookInviteHandler";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final int REQUEST_FACEBOOK_INVITE = 0x4642;

    private final Activity activity;

    public FacebookInviteHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the Facebook share screen. False when there is no invite code yet or the Facebook app
     * cannot take the share.
     */
    public boolean tryInvite() {
        String message = CallUtils.buildInviteMessage(activity);
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setPackage(FACEBOOK_PACKAGE);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            activity.startActivityForResult(intent, REQUEST_FACEBOOK_INVITE);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Facebook share unavailable", e);
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FACEBOOK_INVITE) {
            Log.d(TAG, "Facebook invite finished, result " + resultCode);
        }
    }
}
