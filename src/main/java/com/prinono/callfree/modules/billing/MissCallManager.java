/*
 * Fetches missed calls from the server in increments and records each new one on the device.
 * fetchMissCalls sends the saved start time along with the user's uid and number, signed with an
 * MD5 of those values plus a key obtained from JNI. On a "true" result it notifies about and logs
 * each entry whose child sid is not yet recorded, then saves the server's call time as the next
 * start time. The listener hears onSynced on success, onFinished(true) when the server answers
 * without success, and onFinished(false) on a null body or a fault.
 */
package com.prinono.callfree.modules.billing;

import android.provider.CallLog;
import android.text.TextUtils;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.modules.msg.transaction.MessagingNotification;
import com.prinono.callfree.network.api.ApiService;
import com.prinono.callfree.e.request.ApiRequests;
import com.prinono.callfree.util.SettingsStore;

import app.net.sign.RequestSigner;
import lib.net.retrofit.http.ApiCallback;
import lib.net.retrofit.http.ResultCallback;
import lib.net.retrofit.http.RetrofitFactory;
import io.reactivex.Observable;
import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MissCallManager {
    public void fetchMissCalls(MissCallListener listener) {
        // The saved start time bounds the query. It reads as "" before the first successful sync
        // and changes only after a "true" response, so a failed fetch asks for the same window
        // again next time.
        final String getCallTime = SettingsStore.getInstance().getString("pref_get_miss_call", "");
        String uid = CommonUser.getCurrentUser().getUid();
        String num = CommonUser.getCurrentUser().getTFPhoneNum();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("start_time", getCallTime);
        map.put("phone_number", num);

        // The fields are joined in the order number, uid, start time, then the key. The server can
        // only match the signature if both the values and that order agree with the map above.
        String fingerPrint = RequestSigner.md5((num + uid + getCallTime + CipherUtils.getCipherKeyFromJNI()).getBytes());
        map.put("md5", fingerPrint);

        Map<String,String> authParams = ApiRequests.buildAuthParams(uid);
        RetrofitFactory factory = RetrofitFactory.getInstance();
        factory.createService(ApiService.class);
        // The raw Map cast lets the Map<String, String> pass where the service method declares a
        // differently typed map.
        Observable<ResponseBody> apiCall = ((ApiService) factory.getService()).getMissCall(authParams, (Map) map);
        RetrofitFactory.getInstance().subscribeWithRetry(apiCall, new ApiCallback(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                if (data != null) {
                    String response = new String(data);
                    Gson gson = new Gson();
                    MissCallBean result = gson.fromJson(response, MissCallBean.class);
                    if (result != null && "true".equals(result.getResult())) {
                        if (result.getCall_data() != null && result.getCall_data().size() > 0) {
                            Iterator iter = result.getCall_data().iterator();
                            while (iter.hasNext()) {
                                // Skipping child sids already in the call log keeps a re-fetched
                                // window from producing duplicate notifications and rows.
                                MissCallBean.CallDataBean item = (MissCallBean.CallDataBean) iter.next();
                                //防止重复写入数据库
                                if (!CallLogManager.isDuplicateMissedCall(item.getChildSid())) {
                                    handleMissCall(item);
                                }
                            }
                        }
                        // The start time advances even when call_data is empty, so the next fetch
                        // begins at the server's reported time.
                        SettingsStore.getInstance().putString("pref_get_miss_call", result.getCall_time());
                        listener.onSynced();
                    } else {
                        listener.onFinished(true);
                    }
                } else {
                    listener.onFinished(false);
                }
            }

            @Override
            public void onFault(String msg, Throwable error) {
                listener.onFinished(false);
            }
        }));
    }

    private void handleMissCall(MissCallBean.CallDataBean item) {
        // The notification carries the local time of this sync, not a time taken from the server
        // entry.
        long date = System.currentTimeMillis();
        MessagingNotification.showMissedCall(CallFreeApplication.getInstance(),item.getFromNum(), date);
        reportMissCall(item.getFromNum(), item.getChildSid());
    }

    private void reportMissCall(String number, String childSid) {
        try {
            // An entry without a caller number still gets a notification but no call-log row.
            // Insert errors are printed and dropped, so the remaining entries in the loop are
            // still handled.
            if (!TextUtils.isEmpty(number)) {
                ContactsDbHelper.insertCallLog(CallFreeApplication.getInstance(), number, "", String.valueOf(CallLog.Calls.MISSED_TYPE), childSid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface MissCallListener {
        void onSynced();

        void onFinished(boolean updateTime);
    }
}
