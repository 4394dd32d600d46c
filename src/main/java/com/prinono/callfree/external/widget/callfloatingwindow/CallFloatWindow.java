/*
 * Static holder for a single floating call button. show creates it and adds it to the
 * WindowManager once, hide and showWithAction only change its visibility, and dismiss releases it,
 * removes its window and clears the field so that the next show builds a new one. showWithAction
 * also resets the text to the waiting string and stores the action and number that a tap will
 * send.
 */
package com.prinono.callfree.external.widget.callfloatingwindow;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.textfun.text.free.call.R;

/**
 * 类似系统电话 在通话过程中我们可以  悬浮显示通话
 */
public class CallFloatWindow {

    /**
     * 实际操作的 悬浮按钮View
     */
    private static CallFloatBtnView floatView;

    /**
     * 显示 电话通话 悬浮窗  兼容 android 8.0
     *
     * @param context 请传递Applicaion的context
     */
    public static void show(Context context) {
        // The static field keeps the view alive, so the view is built on the application context
        // rather than on the caller's context.
        context = context.getApplicationContext();
        final WindowManager windowManager = getWindowManager(context);
        if (floatView == null) {
            floatView = new CallFloatBtnView(context, windowManager);
            // getWindowLp creates the layoutParams that the constructor's posted placement
            // runnable uses later.
            windowManager.addView(floatView, floatView.getWindowLp());
            floatView.setViewAdded(true);
            floatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取WindowManager
     */
    private static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /**
     * 隐藏 但不是释放
     */
    public static void hide() {
        if (floatView != null) {
            // INVISIBLE keeps the window and its position; isShowing then returns false.
            floatView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 是否可见
     */
    public static boolean isShowing() {
        return floatView != null && floatView.getVisibility() == View.VISIBLE;
    }

    private static WindowManager windowManager;

    /**
     * 释放并移除悬浮窗
     */
    public static synchronized void dismiss(Context context) {
        try {
            if (floatView != null) {
                WindowManager windowManager = getWindowManager(context);
                floatView.release();
                windowManager.removeView(floatView);
                // Marked as not added after removal, so a running snap animation stops updating
                // the removed window.
                floatView.setViewAdded(false);
                floatView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更改浮标 文本
     */
    public static void setText(String text) {
        if (floatView != null) {
            floatView.setCallFloatText(text);
        }
    }

    public static synchronized void showWithAction(Context context, String action, String number) {
        if (floatView != null) {
            floatView.setVisibility(View.VISIBLE);
        } else {
            show(context);
        }
        setText(context.getResources().getString(R.string.waiting));
        floatView.setAction(action);
        floatView.setNumber(number);
    }

}
