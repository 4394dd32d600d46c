/*
 * Builds the Intents and runs the checks this app uses to start calls, open SMS, and launch
 * activities. Both call builders target CallingActivity directly and differ only in their action
 * string. Each passes the dialed value through PhoneNumberUtils2.normalizeNumber and then
 * formatNumber, and stores the result in the "number" extra that CallingActivity reads. The two
 * start helpers launch an Intent for a result and turn a missing handler into a long toast instead
 * of a crash.
 */
package com.prinono.callfree.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

public class CallIntents {
    public static Intent createCallIntent(String number) {
        return createMakeCallIntent(number);
    }

    public static Intent createCallIntent(String number, PhoneAccountHandle account) {
        return createMakeCallIntent(number);
    }

    public static Intent createOngoingCallIntent(String Id) {
        Intent intent = new Intent();
        // The component is explicit, so the action does not pick the target; it only tells
        // CallingActivity which mode to enter.
        intent.setClass(CallFreeApplication.getInstance().getBaseContext(), CallingActivity.class);
        intent.setAction("com.prinono.callfree.ACTION_ONGOING_CALL");
        intent.putExtra("number", PhoneNumberUtils2.formatNumber(PhoneNumberUtils2.normalizeNumber(Id)));
        return intent;
    }

    public static Intent createSmsIntent(CharSequence toAddress) {
        // The address is appended to the sms: scheme as given, and ACTION_SENDTO with that URI
        // lets a messaging app open a compose screen for it.
        Uri uri = Uri.parse("sms:" + toAddress);
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    public static Intent createMakeCallIntent(String Id) {
        Intent intent = new Intent();
        intent.setClass(CallFreeApplication.getInstance().getBaseContext(), CallingActivity.class);
        intent.setAction("com.prinono.callfree.MAKE_CALL");
        intent.putExtra("number", PhoneNumberUtils2.formatNumber(PhoneNumberUtils2.normalizeNumber(Id)));
        return intent;
    }

    /**
     * Returns true only when an active network exists, is connected, and is Wi‑Fi or mobile. Any
     * other connected type returns false, and so does having no active network (a null
     * NetworkInfo).
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            int netType = netInfo.getType();
            if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * A null options Bundle selects the two-argument overload. Only ActivityNotFoundException is
     * caught, so other launch failures still propagate to the caller.
     */
    public static void startActivitySafely(final Activity activity, final Intent intent, final int requestCode, final Bundle options) {
        try {
            if (options == null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode, options);
            }
        } catch (final ActivityNotFoundException e) {
            String no_activity_found = activity.getResources().getString(R.string.no_activity_found);
            ToastHelper.makeText(activity, no_activity_found, Toast.LENGTH_LONG).show();
        }
    }

    public static void startFragmentActivitySafely(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        try {
            if (options == null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode, options);
            }
        } catch (ActivityNotFoundException e) {
            // The toast uses the fragment's Context, so the fragment must be attached when this
            // runs.
            ToastHelper.makeText(fragment.getContext(), fragment.getContext().getResources().getString(R.string.no_activity_found), Toast.LENGTH_LONG).show();
        }
    }
}
