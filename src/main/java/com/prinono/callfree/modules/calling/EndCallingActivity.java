/*
 * Shows a call's duration from the stored call log, plus the cost and remaining credit passed in
 * the intent, once the call has ended. onCreate loads the log entry by the "log_id" extra;
 * initViews starts two loading animations, and showResult stops them after filling in cost and
 * credit. After creation, onPostCreate sizes the popup and, 200 ms later, shows a toast offering
 * overlay permission if it is missing. The handler carries that delayed step and is cleared in
 * onDestroy, so a pending post cannot run after the activity is gone.
 */
package com.prinono.callfree.modules.calling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.dao.data.CallLogItem;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ToastUtils;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.event.CommonUserDataChangedEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.overlay.OverlayReminderActivity;
import com.prinono.callfree.modules.overlay.ReturnService;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import app.util.TextUtil;

import java.util.concurrent.TimeUnit;

/**
 * Shows duration, cost and remaining credit after a call has ended.
 */

public class EndCallingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = EndCallingActivity.class.getSimpleName();
    private TextView finishTimeView;
    private TextView costView;
    private TextView leftView;

    private Handler handler;

    private CallLogItem callLog;

    private Dialog loadingDialog;

    /**
     * Spinners shown in place of the cost and credit text until showResult swaps them out.
     */
    private ImageView costLoadingIv, leftLoadingIv;

    private AnimationDrawable costAnimation, leftAnimation;
    /**
     * Pixel offset passed to the toast, computed in onPostCreate from the dp_298, dp_48 and dp_8
     * dimensions.
     */
    private int popupHeight = 0;
    /**
     * Time of the last shown popup in epoch millis; -1 lets the first popup pass the interval
     * check.
     */
    long lastPopupTime = -1;
    /**
     * Minimum gap between popups; 5 becomes 5000 ms in showOverlayPopup.
     */
    int popupIntervalSeconds = 5;

    private void computePopupHeight() {
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.dp_48);
        popupHeight = getResources().getDimensionPixelSize(R.dimen.dp_298) + actionBarHeight + getResources().getDimensionPixelSize(R.dimen.dp_8);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            // Any exception from dismiss is logged, and loadingDialog then keeps its reference.
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                LinkLogger.warn(TAG, "mLoadingDialog exception: " + e.getMessage());
            }
        }
    }

    private void initViews() {


        final long duration = callLog.getDuration();
        // The log duration is multiplied by 1000 before formatting; zero or negative shows 00:00.
        final String formatDuration = duration > 0 ? TextUtil.formatDuration(duration * 1000) : "00:00";

        finishTimeView = (TextView) findViewById(R.id.finish_content_time);
        finishTimeView.setText(formatDuration);

        costView = (TextView) findViewById(R.id.finish_content_cost);
        costLoadingIv = (ImageView) findViewById(R.id.cost_loading_iv);

        leftView = (TextView) findViewById(R.id.finish_content_left);
        leftLoadingIv = (ImageView) findViewById(R.id.left_loading_iv);

        costLoadingIv.setImageResource(R.drawable.end_cost_loading);
        leftLoadingIv.setImageResource(R.drawable.end_cost_loading);

        costAnimation = (AnimationDrawable) costLoadingIv.getDrawable();
        leftAnimation = (AnimationDrawable) leftLoadingIv.getDrawable();
        // Both animations run until showResult stops them after a successful result.
        costAnimation.start();
        leftAnimation.start();

        findViewById(R.id.finish_low_btn).setOnClickListener(this);
        findViewById(R.id.popup_action_bar_close_icon).setOnClickListener(this);
        final String searchNumberDes = getString(R.string.finish_search_number_des, callLog.getNumber());
        SpannableString spannableString = new SpannableString(searchNumberDes);
        highlightText(spannableString, searchNumberDes, callLog.getNumber(), getResources().getColor(R.color.primary_color));
    }


    private void showResult() {
        AnalyticsTracker.logEvent(this, "action_result_display");
        CommonUser u = CommonUser.getCurrentUser();
        // A disabled user returns early, so the spinners keep running and cost and credit stay
        // hidden.
        if (!u.isEnable()) {
            return;
        }
        final boolean result = getIntent().getBooleanExtra("result", false);

        final Double credits = getIntent().getDoubleExtra("credit", 0.0);
        Double totalcost = getIntent().getDoubleExtra("TotalCost", 0.0);
        // Nothing is shown unless the intent's result is true and the credit is a number.
        if (result && !credits.isNaN()) {
            if (costView != null) {
                // If the new credit equals the balance already stored on the user, the call counts
                // as free: stored 5.0 and credit 5.0 sets the cost to 0 even if TotalCost was 0.3.
                if (credits.doubleValue() == u.getDollars()) {
                    totalcost = 0.0;
                }

                if (totalcost > 0) {
                    AnalyticsTracker.logEvent(this, "action_after_call_cost");
                } else {
                    AnalyticsTracker.logEvent(this, "action_after_call_not_cost");
                }

                costView.setText(CallUtils.formatCents(this, totalcost, true));
            }
            if (leftView != null) {
                leftView.setText(CallUtils.formatCents(this, credits, true));
            }
            // The stored balance takes the new credit, and a change type 1 event is posted to
            // CommonUserDataChangedEvent subscribers.
            u.setDollars(credits.doubleValue());
            CommonUserDataChangedEvent event = new CommonUserDataChangedEvent();
            event.setChangeType(1);
            EventBus.getDefault().post(event);

            // Spinners are swapped for text only when every view and animation exists.
            if (costView != null && costAnimation != null && costLoadingIv != null
                    && leftView != null && leftAnimation != null && leftLoadingIv != null) {

                costView.setVisibility(View.VISIBLE);
                costAnimation.stop();
                costLoadingIv.setVisibility(View.GONE);


                leftView.setVisibility(View.VISIBLE);
                leftAnimation.stop();
                leftLoadingIv.setVisibility(View.GONE);

            }

        }

    }

    private void showOverlayPopup() {

        AnalyticsTracker.logEvent(this, "action_endcall_pop");
        long now = System.currentTimeMillis();
        // Rate limit: a call 3000 ms after the last shown popup does nothing, since only gaps over
        // 5000 ms pass.
        if (now - lastPopupTime > TimeUnit.SECONDS.toMillis(popupIntervalSeconds)) {
            lastPopupTime = System.currentTimeMillis();
            ToastUtils.showCustomToast(this, new Runnable() {
                @Override
                public void run() {
                    // Permission is checked again when the toast action runs, since it may have
                    // been granted after the toast appeared.
                    if (!PermissionUtils.isOverlayAllowed(EndCallingActivity.this)) {
                        requestOverlayPermission(EndCallingActivity.this);
                    }
                    AnalyticsTracker.logEvent(EndCallingActivity.this, "action_pop_go");
                }
            }, R.string.permission_overlay_tip, 0, popupHeight);
        }
    }

    /**
     * Looks up the entry through the application context, not this activity.
     */
    private static CallLogItem loadCallLog(long id) {

        return CallLogManager.getCallLogById(CallFreeApplication.getInstance(), id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_action_tips_dialog);
        handler = new Handler(getMainLooper());
        RequestSigner.getInstance();

        long callLogId = getIntent().getLongExtra("log_id", -1);
        // A missing log_id defaults to -1, and any negative id closes the screen before views are
        // set up.
        if (callLogId < 0) {
            finish();
            return;
        }

        callLog = loadCallLog(callLogId);

        initViews();
        showResult();
        // Clears the pref_key_calling_sid setting once views and result have been set.
        SettingsStore.getInstance().putString("pref_key_calling_sid", "");


    }

    /**
     * While permission is still missing, starts ReturnService, opens the overlay settings, then
     * shows OverlayReminderActivity.
     */
    private void requestOverlayPermission(Activity activity) {
        if (!PermissionUtils.isOverlayAllowed(activity)) {
            ReturnService.start(activity);
            PermissionUtils.openOverlaySettings(activity);
            OverlayReminderActivity.start(activity);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        if (handler != null) {
            // A null token removes every pending callback and message, including the 200 ms popup
            // post.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.finish_low_btn) {
            Intent intent = new Intent(this, MainActivity.class);
            // setFlags replaces any other flags with FLAG_ACTIVITY_BROUGHT_TO_FRONT, and the
            // action string marks the request for MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction("com.prinono.callfree.ACTION_SHOW_CREDIT");
            startActivity(intent);
            this.finish();
        } else if (id == R.id.popup_action_bar_close_icon) {
            finish();
        }

    }

    public void highlightText(SpannableString spannableString, String text, String highlightText, int color) {
        // Only the first occurrence is styled, as italic, colored and underlined text from start
        // to start plus length.
        int highlightStart = text.indexOf(highlightText);
        int highlightEnd = highlightStart + highlightText.length();
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), highlightStart, highlightEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs before the delayed post, so popupHeight is set when showOverlayPopup reads it.
        computePopupHeight();
        // After the 200 ms delay the permission is checked again before the popup is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PermissionUtils.isOverlayAllowed(EndCallingActivity.this)) {
                    showOverlayPopup();
                }
            }
        }, 200L);
    }


}
