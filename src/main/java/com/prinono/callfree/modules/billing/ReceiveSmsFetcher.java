/*
 * Pulls messages received since a stored timestamp from the server and passes each one to
 * CallLogManager.handleInSms. fetchReceivedSms signs uid and start_time with an md5, sends them
 * with auth headers through the Retrofit service with retry, and reports through
 * ReceiveSmsCallback. The "pref_receive_sms_time" setting is the shared cursor: it is read as the
 * request's start time and replaced after a successful reply, so the next call starts from the
 * newest time saved.
 */
package com.prinono.callfree.modules.billing;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.SettingsStore;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import app.net.sign.RequestSigner;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.net.retrofit.http.RetrofitFactory;

import java.util.HashMap;
import java.util.Map;

public class ReceiveSmsFetcher {

    public void fetchReceivedSms(final ReceiveSmsCallback callback) {
        // Defaults to an empty string when nothing has been saved, and that value is both sent and
        // signed.
        String receiveSmsTime = SettingsStore.getInstance().getString("pref_receive_sms_time", "");
        String uid = CommonUser.getCurrentUser().getUid();
        Map<String, String> fields = new HashMap();
        fields.put("uid", uid);
        fields.put("start_time", receiveSmsTime);
        // Signature over the request fields plus the native cipher key
        fields.put("md5", RequestSigner.md5((uid + receiveSmsTime + CipherUtils.getCipherKeyFromJNI()).getBytes()));
        Map headers = ApiRequests.buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        Observable<ResponseBody> call = ((ApiService) factory.getService()).getReceiveSms(headers, (Map) fields);
        RetrofitFactory.getInstance().subscribeWithRetry(call, new ApiCallback(new ResultCallback() {
            @Override
            public void onFault(String errorInfo, Throwable tr) {
                // A transport fault is reported with subscriptionExpired false, the same as a null
                // body.
                callback.onFailure(false);
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) {
                    ReceiveSmsBean smsBean = new Gson().fromJson(result, ReceiveSmsBean.class);
                    // Only a result field equal to "true" counts as success; any other value,
                    // including a missing one, is reported as expired.
                    if (smsBean != null && "true".equals(smsBean.getResult())) {
                        if (smsBean.getMessage_data() != null && smsBean.getMessage_data().size() > 0) {
                            for (int i = 0; i < smsBean.getMessage_data().size(); i++) {
                                ReceiveSmsBean.MessageDataBean dataBean = smsBean.getMessage_data().get(i);
                                Map<String, String> bodyMap = dataBean.getMap();
                                CallLogManager.handleInSms(CallFreeApplication.getInstance(), bodyMap);
                                // The cursor takes the time of the last message in list order, so
                                // with three messages only the third one's time is saved, after
                                // all three were handled.
                                if (i == smsBean.getMessage_data().size() - 1) {
                                    SettingsStore.getInstance().putString("pref_receive_sms_time", dataBean.getTime());
                                }
                            }

                        } else {
                            // With no messages the server's message_time is stored instead, so the
                            // cursor is still replaced on an empty poll.
                            SettingsStore.getInstance().putString("pref_receive_sms_time", smsBean.getMessage_time());
                        }

                        callback.onSuccess();
                    } else {
                        callback.onFailure(true);
                    }
                } else {
                    callback.onFailure(false);
                }
            }
        }));
    }

    public interface ReceiveSmsCallback {
        void onSuccess();

        /**
         * true means the server answered without success; false means a fault or a null body.
         */
        void onFailure(boolean subscriptionExpired);
    }
}
