/*
 * Toast helpers: a long custom toast with a tappable go view and a message, built after changing
 * the toast's hidden window parameters by reflection, and short centered toasts for a string
 * resource or text. All of them use the application context, and show and showToast simply forward
 * to showToastMessage.
 */
package com.prinono.callfree.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import java.lang.reflect.Field;

public class ToastUtils {

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not inherited ones,
     * and throws NoSuchFieldException when the field is absent; showCustomToast catches it.
     */
    private static Object getPrivateField(Object instance, String name) throws NoSuchFieldException, IllegalAccessException {
        Field mTnField = instance.getClass().getDeclaredField(name);

        Object value = null;
        if (mTnField != null) {
            mTnField.setAccessible(true);
            value = mTnField.get(instance);
        }

        return value;
    }

    public static void showCustomToast(Context context, final Runnable action, int resourceId, int x, int y) {
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Toast toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);

        try {
            // Reaches Toast's internal mTN object and its WindowManager.LayoutParams to make the
            // toast full-width and non-focusable and keep the screen on. The flags are replaced
            // outright rather than added to. If the fields are missing or blocked, the exception
            // is printed and the toast keeps its default window settings.
            Object tnField = getPrivateField(toast, "mTN");
            if (null != tnField) {
                Object paramObject = getPrivateField(tnField, "mParams");

                if (null != paramObject && paramObject instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) paramObject;

                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The click handler cancels this wrapped toast, so tapping go runs the action first and
        // then dismisses the toast.
        final Toast myToast = ToastHelper.wrap(
                context.getApplicationContext(), toast);

        View layout = inflater.inflate(R.layout.custom_toast_layout, null);

        // get go textview
        TextView goTv = (TextView) layout.findViewById(R.id.tv_go);
        goTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != action) {
                    action.run();
                }
                myToast.cancel();
            }
        });

        // get title
        TextView title = (TextView) layout.findViewById(R.id.tv_content);
        title.setText(resourceId);

        // x and y are pixel offsets from the bottom-gravity position.
        myToast.setGravity(Gravity.BOTTOM, x, y);

        myToast.setView(layout);
        myToast.show();
    }

    public static void showToastResId(int id) {
        Context ctx = CallFreeApplication.getInstance();

        Toast toast = ToastHelper.makeText(ctx, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showToastMessage(CharSequence msg) {
        Context ctx = CallFreeApplication.getInstance();

        Toast toast = ToastHelper.makeTextSafely(ctx, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void show(CharSequence msg) {
        showToastMessage(msg);
    }

    public static void showToast(CharSequence msg) {
        showToastMessage(msg);
    }
}
