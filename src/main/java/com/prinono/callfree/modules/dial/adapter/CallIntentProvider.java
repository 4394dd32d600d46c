/*
 * Wraps the building of an Intent so a caller can choose the target now and create the Intent
 * later from whatever Context it has at hand. Each static factory returns an anonymous subclass
 * that captures its arguments. Numbers become call or SMS intents through CallIntents, and call
 * log ids become an intent that opens CallDetailActivity.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.telecom.PhoneAccountHandle;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.modules.dial.CallDetailActivity;
import com.prinono.callfree.util.CallIntents;

public abstract class CallIntentProvider {

    public abstract Intent createIntent(Context context);

    /**
     * Same as forNumberWithAccount with a null account handle.
     */
    public static CallIntentProvider forNumber(String number) {
        return forNumberWithAccount(number, null);
    }

    /**
     * Provide a call intent with a specific phone account to call from.
     *
     * @param number The call number.
     * @param accountHandle The handle of the phone account to place the call with.
     * @return A CallIntentProvider that can provide the proper call intent.
     */
    public static CallIntentProvider forNumberWithAccount(final String number,
                                                          final PhoneAccountHandle accountHandle) {
        // The number and handle are captured as final values, so each createIntent call builds a
        // fresh Intent from the same inputs.
        return new CallIntentProvider() {
            @Override
            public Intent createIntent(Context context) {
                return CallIntents.createCallIntent(number, accountHandle);
            }
        };
    }

    public static CallIntentProvider forSms(final String number) {
        return new CallIntentProvider() {
            @Override
            public Intent createIntent(Context context) {
                return CallIntents.createSmsIntent(number);
            }
        };
    }

    public static CallIntentProvider forCallLogs(final long callLogId,
                                                 final long[] callLogIds) {
        return new CallIntentProvider() {
            @Override
            public Intent createIntent(Context context) {
                Intent intent = new Intent(context, CallDetailActivity.class);
                // A non-empty id array takes priority and travels as the EXTRA_CALL_LOG_IDS extra.
                // With null or an empty array, the single callLogId is appended to the call log
                // URI instead, so id 42 gives that URI ending in /42.
                if (callLogIds != null && callLogIds.length > 0) {
                    intent.putExtra("EXTRA_CALL_LOG_IDS", callLogIds);
                } else {
                    intent.setData(ContentUris.withAppendedId(
                            CallLogManager.CALL_LOG_URI, callLogId));
                }
                return intent;
            }
        };
    }
}
