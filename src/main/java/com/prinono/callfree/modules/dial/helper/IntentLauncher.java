/*
 * Static helpers for the dial screens. startCall sends a call intent to CallingActivity unless the
 * intent already names a component, then goes through launchIntent. launchIntent adds the new-task
 * flag for non-activity contexts and turns a missing handler into a toast. join and lookupName
 * stand apart from that path.
 */
package com.prinono.callfree.modules.dial.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

/**
 * Starts the dial screens' intents, joins detail texts and looks up contact names for numbers.
 */
public class IntentLauncher {
    private static final String TAG = "IntentLauncher";

    /**
     * Opens the in-call screen for a make-call intent (CallIntents.createCallIntent).
     */
    public static void startCall(Activity activity, Intent intent) {
        // An intent that already names a target is left as is; only implicit intents are
        // redirected to the in-call screen.
        if (intent.getComponent() == null) {
            intent.setClass(activity, CallingActivity.class);
        }
        launchIntent(activity, intent);
    }

    /**
     * Starts the intent; when nothing handles it, a toast says so instead of a crash.
     */
    public static void launchIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_activity_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins the parts with the list delimiter, e.g. "Mobile, 5 mins ago".
     */
    public static CharSequence join(Resources resources, Iterable<CharSequence> parts) {
        // The delimiter comes from string resources. An empty iterable gives an empty string.
        return TextUtils.join(resources.getString(R.string.list_delimeter), parts);
    }

    /**
     * Display name of the contact that has this number, or null (no match or no contacts
     * permission).
     */
    public static String lookupName(Context context, String number) {
        if (TextUtils.isEmpty(number) || !PermissionUtils.hasReadContactsPermission(context)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // When several contacts share the number, only the first row's name is returned.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any query failure is logged and then treated as no match.
            Log.w(TAG, "lookupName failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
