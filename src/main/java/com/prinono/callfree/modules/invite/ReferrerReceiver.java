package com.prinono.callfree.modules.invite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.textfun.text.free.call.R;

/**
 * Receives the referrer sent by the Play Store after installation and forwards it
 * as a local deep-link broadcast.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReferrerReceiver", "ReferrerReceiver onReceive " + intent);
        // Copies the Play Store referrer onto a new intent with the deep link action that
        // DeepInviteActivity listens for.
        Intent nextIntent = AppInviteReferral.addPlayStoreReferrerToIntent(intent,
                new Intent(context.getString(R.string.google_action_deep_link)));
        // Local delivery means only receivers inside this app process see the referral.
        LocalBroadcastManager.getInstance(context).sendBroadcast(nextIntent);
    }

}
