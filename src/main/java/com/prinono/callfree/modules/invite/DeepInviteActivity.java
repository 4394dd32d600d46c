/*
 * Handles inbound invite links. onCreate logs an App Link target if the launch intent carries one,
 * and otherwise asks for deferred App Link data. It then checks the launch intent for an App
 * Invite referral. While the activity is started, a local broadcast receiver listens for the
 * deep-link action that ReferrerReceiver sends, so a referral that arrives after launch is also
 * caught. Both paths end in launchDeepLinkActivity, which logs the intent and closes the activity.
 */
package com.prinono.callfree.modules.invite;

import bolts.AppLinks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysabex.localpreferences.widgets.LocalActivity;
import com.prinono.callfree.util.Logger2;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.textfun.text.free.call.R;

public class DeepInviteActivity extends LocalActivity {

    private BroadcastReceiver receiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_file_picker_empty_view);
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Logger2.debug("Activity", " App Link Target URL: " + targetUrl.toString());
        } else {
            AppLinkData.fetchDeferredAppLinkData(this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        }
                    });
        }
        // Runs only on a fresh creation, so a recreated activity (for example after rotation) does
        // not handle the same launch referral again.
        if (savedInstanceState == null) {
            Intent invokingIntent = getIntent();
            // Check for App Invite invitations.
            if (AppInviteReferral.hasReferral(invokingIntent)) {
                Logger2.info("TAG", " receive from intent: " + invokingIntent.getAction());
                launchDeepLinkActivity(invokingIntent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so deep-link broadcasts are
        // received only while the activity is started.
        registerDeepLinkReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterDeepLinkReceiver();
    }

    private void registerDeepLinkReceiver() {
        // A new receiver is built on each start, and the field keeps the latest one so onStop can
        // unregister that same instance.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppInviteReferral.hasReferral(intent)) {
                    launchDeepLinkActivity(intent);
                }
            }
        };
        IntentFilter intentFilter =
                new IntentFilter(getString(R.string.google_action_deep_link));
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, intentFilter);
    }

    private void unregisterDeepLinkReceiver() {
        // Guards against an onStop that has no receiver registered before it.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(receiver);
        }
    }

    private void launchDeepLinkActivity(Intent intent) {
        Logger2.info("launchDeepLinkActivity", "launchDeepLinkActivity:" + intent);
        finish();
    }
}
