/*
 * Applies the server's package-left reply to the current user. On a "true" result it copies
 * expiry, remaining calls and texts, phone number and provider into the user, saves it, reports
 * success and posts a CommonUserDataChangedEvent with change type 0. On an expired or missing
 * subscription it clears those fields, posts the same event and reports expiry; faults and empty
 * bodies report a plain failure.
 */
package com.prinono.callfree.modules.billing;

import android.text.TextUtils;
import android.util.Log;

import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;

import org.greenrobot.eventbus.EventBus;

import lib.net.retrofit.http.ResultCallback;

class SubscriptionResponseHandler implements ResultCallback {
    final SubscriptionChecker.SubscriptionCallback callback;

    SubscriptionResponseHandler(SubscriptionFetchListener listener) {
        this.callback = listener.callback;
    }

    @Override
    public void onFault(String error, Throwable throwable) {

        Log.e("->IapActivity", "onFault@135 --> " + throwable.toString());
        callback.onFailure(false);
    }

    @Override
    public void onSuccess(String response) {

        // A null or empty body is reported as a failure that is not expiry.
        if (response != null && !TextUtils.isEmpty(new String(response))) {
            SubResult subResult = new Gson().fromJson(new String(response), SubResult.class);

            if (subResult.result.equals("true")) {
                int callminutes = 0;
                int smscount = 0;
                String normalized_no = "";
                String provider = "";
                long expiretime = 0;
                // A zero date_expired leaves every value at its default, so the user is saved with
                // 0 calls, 0 texts, expiry 0 and empty phone number and provider even though the
                // result was true.
                if (subResult.date_expired != 0){
                    expiretime = subResult.date_expired;
                    smscount = subResult.sms_remaining;
                    callminutes = subResult.call_remaining;
                    normalized_no = subResult.phone_number;
                    provider = subResult.provider;
                }

                CommonUser u = CommonUser.getCurrentUser();
                // Counts are stored as strings, e.g. 120 becomes "120".
                u.setCallCount(callminutes + "");
                u.setDateExpired(expiretime);
                u.setTextCount(smscount + "");
                u.setTFPhoneNum(normalized_no);
                u.setCallProvider(provider);
                u.saveUserInfo();
                // The callback runs after the fields are set and saved, and before the event is
                // posted.
                callback.onSuccess();
                CommonUserDataChangedEvent event = new CommonUserDataChangedEvent();
                event.setChangeType(0);

                EventBus.getDefault().post(event);

            } else {
                // Only these two exact messages are handled; for any other message with a non-true
                // result no callback is called and the user is left unchanged.
                if (TextUtils.equals(subResult.message, "Subscription expired") || TextUtils.equals(subResult.message, "3:no subscription")) {
                    CommonUser u = CommonUser.getCurrentUser();
                    u.setTFPhoneNum("");
                    u.setCallCount("0");
                    // Expiry 0 marks no subscription here; the provider keeps its old value.
                    u.setDateExpired(0L);
                    u.setTextCount("0");
                    u.saveUserInfo();
                    CommonUserDataChangedEvent event = new CommonUserDataChangedEvent();
                    event.setChangeType(0);
                    EventBus.getDefault().post(event);
                    callback.onFailure(true);
                }
            }
        } else {
            callback.onFailure(false);
        }
    }

}
