/*
 * Floating call button shown in its own system overlay window, which the user can drag and which
 * opens the calling screen when tapped. The owner must call getWindowLp before the constructor's
 * posted placement runs, because that runnable and every drag step move the one stored
 * layoutParams object through updateViewLayout. Touches arrive in onTouch: small movements go on
 * to the inner layout as a click, and larger ones drag the window and then snap it to the nearer
 * side edge. Text updates go through a Handler, and viewAdded gates every window update.
 */
package com.prinono.callfree.external.widget.callfloatingwindow;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinono.callfree.modules.calling.CallingActivity;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import java.lang.ref.WeakReference;

/**
 * desc: float phone button
 */
public class CallFloatBtnView extends FrameLayout implements View.OnTouchListener {
    /**
     * Window position recorded at ACTION_DOWN and used to tell a tap from a drag.
     */
    private float downWindowX = 0;
    private float downWindowY = 0;
    /**
     * Touch point inside the view at ACTION_DOWN. Subtracting it keeps the same spot of the button
     * under the finger while dragging.
     */
    private float touchOffsetX = 0;
    private float touchOffsetY = 0;

    private WindowManager.LayoutParams layoutParams;

    private WindowManager windowManager;
    private int statusBarHeight = 0;
    private Point viewSize = new Point();

    private int screenWidth;

    private int screenHeight;

    /**
     * Set from outside once the window is added. Drag moves and animation frames are skipped while
     * it is false.
     */
    private boolean viewAdded = false;
    private String action = "";
    private String number = "";
    private long lastClickTime = 0;

    private final CallFloatDragLayout dragLayout;
    private TextView textView;
    private final View leftSlide;
    private final View rightSlide;
    private final View callLayout;
    private final View midTransparentBg;
    private FloatTextHandler handler;
    private Context context;

    public CallFloatBtnView(final Context context, WindowManager windowManager) {
        super(context);
        this.context = context;
        this.windowManager = windowManager;
        // The handler binds to the looper of the constructing thread, so the view must be built on
        // a thread with a looper.
        handler = new FloatTextHandler(this);
        LayoutInflater.from(context).inflate(R.layout.call_float_layout, this);
        dragLayout = (CallFloatDragLayout) findViewById(R.id.call_float_container);
        dragLayout.setOnTouchListener(this);
        dragLayout.setOnDragViewClickListener(new FloatClickHandler());

        textView = (TextView) findViewById(R.id.call_float_text);
        leftSlide = findViewById(R.id.left_slide);
        rightSlide = findViewById(R.id.right_slide);
        callLayout = findViewById(R.id.call_layout);
        midTransparentBg = findViewById(R.id.mid_transparent_bg);
        textView.setText("");
        action = "";
        number = "";
        //屏幕
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        statusBarHeight = getStatusBarHeight();

        viewSize.x = getResources().getDimensionPixelSize(R.dimen.dp_81);
        viewSize.y = getResources().getDimensionPixelSize(R.dimen.dp_52);
        viewAdded = false;
        // Stays hidden until the posted runnable has placed the window, so the button never shows
        // at the default 0,0 position.
        dragLayout.setVisibility(GONE);
        // place the button at the right edge, then show it
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the looper, after getWindowLp and addView. For a 1080x2340 screen
                // and a 243 px wide button it gives x 837 and y 936.
                layoutParams.x = screenWidth - viewSize.x;
                layoutParams.y = screenHeight * 2 / 5;
                windowManager.updateViewLayout(CallFloatBtnView.this, layoutParams);
                dragLayout.setVisibility(VISIBLE);
            }
        });

    }

    private class FloatClickHandler implements CallFloatDragLayout.OnDragViewClickListener {

        @Override
        public void onDragClick(View view) {
            //防止用户重复点击
            long clickTime = System.currentTimeMillis();
            // Taps less than 1000 ms after the last accepted one are dropped. For example, taps at
            // 0, 600 and 1200 ms open the screen only at 0 and 1200.
            if (clickTime - lastClickTime > 1000) {
                lastClickTime = clickTime;
                Intent intent = new Intent();
                intent.setClass(context, CallingActivity.class);
                intent.setAction(action);
                intent.putExtra("number", number);
                // Needed to start an activity from a non-activity context, such as the application
                // context that CallFloatWindow passes in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
                // replaces its extras, so the latest number is the one sent.
                PendingIntent call_view = PendingIntent.getActivity(context, 0, intent,
                        CallUtils.addAllowUnsafeFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                try {
                    call_view.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Look used when docked on the left edge. The right and middle styles below switch the same
     * views, and the middle style is used while dragging.
     */
    private void setLeftStyle() {
        dragLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_left_bg));
        leftSlide.setVisibility(VISIBLE);
        rightSlide.setVisibility(GONE);
        midTransparentBg.setVisibility(GONE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_circle_line));
    }

    private void setMidStyle() {
        dragLayout.setBackgroundDrawable(null);
        leftSlide.setVisibility(GONE);
        rightSlide.setVisibility(GONE);
        midTransparentBg.setVisibility(VISIBLE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_mid_bg));
    }

    private void setRightStyle() {
        dragLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.call_float_right_bg));
        leftSlide.setVisibility(GONE);
        rightSlide.setVisibility(VISIBLE);
        midTransparentBg.setVisibility(GONE);
        callLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_circle_line));
    }

    /**
     * 状态栏高度
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when that resource is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public WindowManager.LayoutParams getWindowLp() {
        // Creates a new params object on each call and keeps it. All later moves change this
        // stored object, so it must be the one passed to addView.
        layoutParams = new WindowManager.LayoutParams();
        // From Android 8.0 apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so keys stay with the app underneath. Not touch modal, so touches outside
        // the button pass through to other windows.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.width = viewSize.x;
        layoutParams.height = viewSize.y;
        // Top-left gravity makes x and y plain pixel offsets from the top-left corner, which
        // onTouch and animateToEdge rely on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        return layoutParams;
    }

    public void release() {
        if (handler != null) {
            // Drops queued text messages and the pending placement runnable. A running snap
            // animation is instead stopped by viewAdded.
            handler.removeCallbacksAndMessages(null);
        }

        if (dragLayout != null) {
            dragLayout.clearListener();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        float x = event.getRawX();
        // Raw Y is measured from the top of the screen, and the status bar height is subtracted so
        // it matches the window y this code sets.
        float y = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downWindowX = layoutParams.x;
                downWindowY = layoutParams.y;
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (viewAdded) {
                    int lastNewX = layoutParams.x;
                    int lastNewY = layoutParams.y;
                    //每次移动根据记录的控件左上角位置，和按下时的触摸点位置，计算出手指应该在的位置x - touchOffsetX, y - touchOffsetY;
                    if (!(Math.abs(downWindowX - lastNewX) <= 4) || !(Math.abs(downWindowY - lastNewY) <= 4)) {
                        setMidStyle();
                    }
                    int offsetX = layoutParams.x = (int) (x - touchOffsetX);
                    int offsetY = layoutParams.y = (int) ((y - touchOffsetY));
                    // The window is updated when x or y changed.
                    if (!(lastNewX == offsetX) || !(lastNewY == offsetY)) {
                        windowManager.updateViewLayout(this, layoutParams);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                // The side is chosen by the button's left edge, x - touchOffsetX. On a 1080 px
                // wide screen, 500 docks left and 600 docks right.
                if (x - touchOffsetX < screenWidth / 2) {
                    setLeftStyle();
                } else {
                    setRightStyle();
                }

                int newDownWindowX = layoutParams.x;
                int newDownWindowY = layoutParams.y;
                //点击事件和拖动操作分开
                if (!(Math.abs(downWindowX - newDownWindowX) <= 4) || !(Math.abs(downWindowY - newDownWindowY) <= 4)) {
                    if (x - touchOffsetX < screenWidth / 2) {
                        // Snaps flush to x 0 on the left, or to screenWidth - viewSize.x on the
                        // right.
                        animateToEdge(layoutParams.x, 0, true);
                    } else {
                        animateToEdge(layoutParams.x, screenWidth - viewSize.x, false);
                    }
                } else {

                    return false;
                }

                break;
        }
        // Down and move events are consumed here, so the inner layout's onTouchEvent never sees
        // them and no click fires during a drag.
        return true;
    }

    public void animateToEdge(int currentX, int dstX, final boolean isLeft) {
        // Animates only x over 300 ms, slowing near the edge; y stays where the drag left it.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(currentX, dstX).setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Frames that come after the window was removed are ignored, because
                // updateViewLayout needs an attached view.
                if (!viewAdded) {
                    return;
                }
                int value = (Integer) animation.getAnimatedValue();
                layoutParams.x = value;
                windowManager.updateViewLayout(CallFloatBtnView.this, layoutParams);
            }
        });
        valueAnimator.start();
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCallFloatText(String str) {
        // Sent as message 1000 so that the text change runs on the handler's thread even when the
        // caller is on another thread.
        Message message = handler.obtainMessage();
        message.what = 1000;
        message.obj = str;
        handler.sendMessage(message);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public class FloatTextHandler extends Handler {

        FloatTextHandler(CallFloatBtnView obj) {
            new WeakReference<CallFloatBtnView>(obj);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                textView.setText(msg.obj + "");
            }
        }
    }

    public void setViewAdded(boolean viewAdded) {
        this.viewAdded = viewAdded;
    }
}
