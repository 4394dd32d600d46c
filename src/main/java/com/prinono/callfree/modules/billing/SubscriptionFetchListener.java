/*
 * Receives the token fetched for a subscription check and sends it, with the stored device id and
 * the user's uid, to the package-left endpoint. The request is signed with an md5 over uid, token
 * and device id, and the reply goes to SubscriptionResponseHandler, which reads the callback field
 * kept here. Only the callback is taken from the constructor arguments.
 */
package com.prinono.callfree.modules.billing;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.SettingsStore;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.RetrofitFactory;

import java.util.HashMap;
import java.util.Map;

class SubscriptionFetchListener implements OnSuccessListener<String> {
    final SubscriptionChecker.SubscriptionCallback callback;

    SubscriptionFetchListener(SubscriptionChecker checker, SubscriptionChecker.SubscriptionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(String token) {
        // A null or empty token is logged as an analytics event and replaced by an empty string,
        // so the request still goes out and the signature string never contains the text null.
        if (TextUtils.isEmpty(token)) {
            Bundle data = new Bundle();
            data.putString("user_phone_num", CommonUser.getCurrentUser().getUid());
            data.putLong("user_time", System.currentTimeMillis());
            AnalyticsTracker.logEvent(CallFreeApplication.getInstance(), "user_info_fcm_token_error");
            token = "";
        }
        // Device id defaults to empty when none has been saved.
        String deviceid = SettingsStore.getInstance().getString("default_device_id", "");
        String uid = CommonUser.getCurrentUser().getUid();
        Map<String, String> fields = new HashMap();
        fields.put("uid", uid);
        fields.put("device", deviceid);
        fields.put("token", token);
        // Signature over the request fields plus the native cipher key
        fields.put("md5", RequestSigner.md5((uid + token + deviceid + CipherUtils.getCipherKeyFromJNI()).getBytes()));
        Map headers = ApiRequests.buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        Observable<ResponseBody> call = ((ApiService) factory.getService()).getPackageLeft(headers, (Map) fields);
        RetrofitFactory.getInstance().subscribeWithRetry(call, new ApiCallback(new SubscriptionResponseHandler(this)));
    }

}
