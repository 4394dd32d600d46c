/*
 * Runs one invite flow chosen by the "invite_type" extra. "facebook" selects the Facebook handler,
 * any other non-null value selects the Google handler, and with no extra no handler is built.
 * onResume starts the flow, the result comes back through onActivityResult, and the activity then
 * finishes.
 */
package com.prinono.callfree.modules.invite;

import android.content.Intent;
import android.os.Bundle;

import com.cysabex.localpreferences.widgets.LocalActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.textfun.text.free.call.R;

public class InviteActivity extends LocalActivity {
    private static final String TAG = "InviteActivity";
    private static final int FACEBOOK_INVITE = 0;
    private static final int GOOGLE_INVITE = 1;

    private FacebookInviteHandler facebookInvite;
    private GoogleInviteHandler googleInvite;
    /**
     * Defaults to Facebook, so a missing extra leaves facebookInvite null and onResume finishes at
     * once.
     */
    private int inviteType = FACEBOOK_INVITE;
    /**
     * Set once the Facebook invite starts, so the resume that follows the invite screen falls
     * through to finish instead of inviting again.
     */
    private boolean facebookRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite);

        String invite = getIntent().getStringExtra("invite_type");
        if (invite != null) {
            inviteType = invite.equals("facebook") ? FACEBOOK_INVITE : GOOGLE_INVITE;

            if (inviteType == FACEBOOK_INVITE) {
                facebookInvite = new FacebookInviteHandler(this);
            } else {
                googleInvite = new GoogleInviteHandler(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (inviteType == FACEBOOK_INVITE) {
            if (!facebookRequested && facebookInvite != null && facebookInvite.tryInvite()) {
                facebookRequested = true;
                return;
            }
        } else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS) {
            // Reached only when Play services report SUCCESS; without them the activity closes.
            googleInvite.invite();
            return;
        }
        finish();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Each handler gets the result only if it was created, and onCreate creates at most one of
        // the two.
        if (facebookInvite != null) {
            facebookInvite.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (googleInvite != null) {
            googleInvite.onActivityResult(requestCode, resultCode, data);
        }

        finish();
    }
}
