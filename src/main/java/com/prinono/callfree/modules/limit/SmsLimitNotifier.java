package com.prinono.callfree.modules.limit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

/**
 * Tells the user that texts are being sent too fast (SmsFrequencyChecker refused one).
 */
public class SmsLimitNotifier {

    private static final SmsLimitNotifier instance = new SmsLimitNotifier();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SmsLimitNotifier getInstance() {
        return instance;
    }

    public void showLimitNotice() {
        final Context context = CallFreeApplication.getInstance();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.makeText(context, R.string.sms_send_too_fast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
