/*
 * Every factory funnels into wrap, which only on API 25 reaches into the toast's private TN object
 * by reflection and replaces its handler with SafeHandler, whose dispatch swallows
 * BadTokenException. makeToast and create are aliases of makeText; makeTextSafely adds the
 * application context and null-safe text.
 */
package com.prinono.callfree.util.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Makes toasts that do not crash the app: on Android 7.1 a toast shown after its window token
 * died throws BadTokenException from the toast's own handler, so that handler is wrapped.
 */
public class ToastHelper {
    private static final String TAG = "ToastHelper";

    public static Toast makeText(Context context, int resId, int duration) {
        return wrap(context, Toast.makeText(context, resId, duration));
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return wrap(context, Toast.makeText(context, text, duration));
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    public static Toast create(Context context, CharSequence text, int duration) {
        return makeText(context, text, duration);
    }

    /**
     * Null text shows as empty, and the application context is used, so a finished activity is
     * not held by the toast.
     */
    public static Toast makeTextSafely(Context context, CharSequence text, int duration) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return makeText(appContext, text == null ? "" : text, duration);
    }

    public static Toast wrap(Context context, Toast toast) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            try {
                // mTN and mHandler are private framework fields; if a build names them differently
                // the reflection throws, and the toast is returned unwrapped with only a logged
                // warning.
                Field tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                Object tn = tnField.get(toast);
                Field handlerField = tn.getClass().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                Handler handler = (Handler) handlerField.get(tn);
                handlerField.set(tn, new SafeHandler(handler));
            } catch (Exception e) {
                Log.w(TAG, "Cannot wrap the toast", e);
            }
        }
        return toast;
    }

    private static class SafeHandler extends Handler {
        private final Handler impl;

        SafeHandler(Handler impl) {
            // Uses the wrapped handler's looper so messages still run on the thread the toast was
            // created on.
            super(impl.getLooper());
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // super.dispatchMessage routes to handleMessage below or to a posted callback, so
                // every message the toast handles runs inside this try.
                super.dispatchMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                Log.w(TAG, "Toast window gone", e);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Delegates to the original handler, keeping the framework's show and hide logic; only
            // the exception path differs.
            impl.handleMessage(msg);
        }
    }
}
