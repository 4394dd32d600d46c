/*
 * Shows a full-screen promotion for another app. Its picture, text and button color come from the
 * "recommend_app" extra: "acr", "callerid1", "callerid2" or "callerid3". The try button logs an
 * analytics event, opens a store listing through StoreLauncher and then closes the screen, while
 * the delete button only closes it. On API 26 with a translucent or floating theme, onCreate
 * clears the fixed orientation through reflection before super.onCreate, and
 * setRequestedOrientation drops later requests.
 */
package com.prinono.callfree.modules.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalActivity;
import com.prinono.callfree.modules.common.CallSettings;
import com.prinono.callfree.modules.store.StoreLauncher;
import app.util.AnalyticsTracker;
import com.textfun.text.free.call.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RecommendActivity extends LocalActivity implements View.OnClickListener {

    private ImageView recommendBg;
    private TextView descText;
    private Button tryButton;

    /**
     * onCreate overwrites this with the intent extra, which is null when the extra is absent. A
     * null type matches no branch, so the layout's own defaults show and the try button only
     * closes the screen.
     */
    private String recommendType = "acr";

    /**
     * Does nothing when CallSettings.shouldSkip returns true. FLAG_ACTIVITY_NEW_TASK lets callers
     * start the screen from a non-activity context.
     */
    public static void start(Context context, String recommend) {
        if (CallSettings.shouldSkip(context)) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, RecommendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("recommend_app", recommend);
        context.startActivity(intent);
    }

    /**
     * Sets screenOrientation to unspecified on the ActivityInfo held in Activity's private
     * mActivityInfo field, so the framework sees no locked orientation. Returns false, after
     * printing the stack trace, if the field can't be found or read.
     */
    private boolean unlockOrientation() {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = -1; // SCREEN_ORIENTATION_UNSPECIFIED
            field.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the framework's internal Window styleable array against this activity's theme. It
     * passes the result to the hidden static ActivityInfo.isTranslucentOrFloating, which is why
     * the receiver is null. Any reflective failure leaves the result false, so the window is then
     * treated as opaque.
     */
    private boolean isTranslucentWindow() {
        boolean r = false;
        try {
            Class r_stylable = Class.forName("com.android.internal.R$styleable");
            Object windowtheme = r_stylable.getField("Window").get(null);
            TypedArray typedArray = obtainStyledAttributes((int[]) windowtheme);
            Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            method.setAccessible(true);
            r = (Boolean) method.invoke(null, typedArray);
            method.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    @Override
    public void onClick(View v) {
        // The try case has no break, so after launching the store it falls into the delete case
        // and finishes. An unmatched type launches nothing but still closes the screen. Each
        // launch passes a package name plus a suffix naming the prompt that led there.
        switch (v.getId()) {
            case R.id.recommend_try: {
                if (TextUtils.equals(recommendType, "acr")) {
                    StoreLauncher.launch(this, "call.recorder.automatic.acr", "_dialog");
                    AnalyticsTracker.logEvent(this, "rec_acr_dialog_click");
                } else if (TextUtils.equals(recommendType, "callerid1")) {
                    AnalyticsTracker.logEvent(this, "rec_callerid_dialog_click");
                    StoreLauncher.launch(this, "caller.id.phone.number.block", "_dialog");
                } else if (TextUtils.equals(recommendType, "callerid2")) {
                    AnalyticsTracker.logEvent(this, "oneringcall_dialog_click");
                    StoreLauncher.launch(this, "caller.id.phone.number.block", "_oneringcall");
                } else if (TextUtils.equals(recommendType, "callerid3")) {
                    AnalyticsTracker.logEvent(this, "missedcall_dialog_click");
                    StoreLauncher.launch(this, "caller.id.phone.number.block", "_missedcall");
                }
            }
            // fall through
            case R.id.recommend_delete: {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On API 26, super.onCreate checks a fixed orientation against a translucent theme, so the
        // orientation has to be cleared before that call.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (isTranslucentWindow()) {
                unlockOrientation();
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_app_layout);

        Intent intent = getIntent();
        if (intent != null) {
            recommendType = intent.getStringExtra("recommend_app");
        }

        recommendBg = (ImageView) findViewById(R.id.iv_recommend_bg);
        descText = (TextView) findViewById(R.id.tv_recommend_dec);
        findViewById(R.id.recommend_delete).setOnClickListener(this);
        tryButton = (Button) findViewById(R.id.recommend_try);
        tryButton.setOnClickListener(this);
        // callerid1 and callerid2 share picture and text, and callerid3 differs only in its text.
        // The red button goes with acr and the blue one with the caller-ID types.
        if (TextUtils.equals(recommendType, "acr")) {
            recommendBg.setImageResource(R.drawable.recommend_acr_bg);
            descText.setText(getString(R.string.recommend_acr_tips1));
            tryButton.setBackgroundResource(R.drawable.recommend_red_btn_selector);
        } else if (TextUtils.equals(recommendType, "callerid1")) {
            recommendBg.setImageResource(R.drawable.recommend_callid_bg);
            descText.setText(getString(R.string.recommend_callerid_tips2));
            tryButton.setBackgroundResource(R.drawable.recommend_blue_btn_selector);
        } else if (TextUtils.equals(recommendType, "callerid2")) {
            recommendBg.setImageResource(R.drawable.recommend_callid_bg);
            descText.setText(getString(R.string.recommend_callerid_tips2));
            tryButton.setBackgroundResource(R.drawable.recommend_blue_btn_selector);
        } else if (TextUtils.equals(recommendType, "callerid3")) {
            recommendBg.setImageResource(R.drawable.recommend_callid_bg);
            descText.setText(getString(R.string.recommend_callerid_tips1));
            tryButton.setBackgroundResource(R.drawable.recommend_blue_btn_selector);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tryButton != null) {
            tryButton.setOnClickListener(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Uses the same API 26 translucent check as onCreate. On other versions or with an opaque
        // theme, the request reaches the framework unchanged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentWindow()) {
            // Orientation requests are ignored for translucent windows on API 26
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }
}
