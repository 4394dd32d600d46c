package com.prinono.callfree.modules.invite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.textfun.text.free.call.R;

/**
 * Invites friends through Google App Invites: Play services shows its invitation screen, and the
 * ids of the invitations sent come back in onActivityResult.
 */
public class GoogleInviteHandler {
    private static final String TAG = "GoogleInviteHandler";
    static final int REQUEST_GOOGLE_INVITE = 0x4743;

    private final Activity activity;

    public GoogleInviteHandler(Activity activity) {
        this.activity = activity;
    }

    public void invite() {
        Intent intent = new AppInviteInvitation.IntentBuilder(activity.getString(R.string.invitation_title))
                .setMessage(activity.getString(R.string.invitation_message))
                .setCallToActionText(activity.getString(R.string.invitation_cta))
                .build();
        try {
            activity.startActivityForResult(intent, REQUEST_GOOGLE_INVITE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "App Invites unavailable", e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GOOGLE_INVITE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            Log.d(TAG, "Invitations sent: " + (ids == null ? 0 : ids.length));
        } else {
            Log.d(TAG, "Invitation not sent, result " + resultCode);
        }
    }
}
