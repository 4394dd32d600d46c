/*
 * Login entry screen that pulses the phone-number option and, when that option is tapped, opens
 * SplashActivity with type "phone". The back arrow and the back key both close it and log
 * "tf_login_back", but the back key logs only while resumed. onPause and onResume stop and restart
 * the pulse, show or hide the outside-background view, and keep the resumed flag that
 * onBackPressed reads.
 */
package com.prinono.callfree.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import app.util.AnalyticsTracker;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.main.SplashActivity;
import com.textfun.text.free.call.R;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private View numberLoginLayout;
    private ScaleAnimation pulseAnimation;
    private View dialogOutsideBg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);
        numberLoginLayout = findViewById(R.id.number_login_layout);
        numberLoginLayout.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);
        startPulseAnimation();
        dialogOutsideBg = findViewById(R.id.dialog_outside_bg);
        AnalyticsTracker.logEvent(this, "tf_login_activity_in");
    }

    private void startPulseAnimation() {
        // Scales from 1.0 to 1.1 about the view's centre over 700 ms, then reverses without end,
        // so one grow-and-shrink cycle takes 1.4 s.
        pulseAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(700);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setInterpolator(new AccelerateInterpolator());
        numberLoginLayout.startAnimation(pulseAnimation);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first; the event is logged only if the resumed flag, set in
        // onResume and cleared in onPause, is still true.
        if (resumed) {
            AnalyticsTracker.logEvent(this, "tf_login_back");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.number_login_layout:
                AnalyticsTracker.logEvent(this, "login_phone_number");
                Intent intent = new Intent();
                // This screen does not finish here, so it stays beneath SplashActivity.
                intent.setClass(this,SplashActivity.class);
                intent.putExtra("type", "phone");
                startActivity(intent);
                break;
            case R.id.login_back:
                // back arrow
                AnalyticsTracker.logEvent(this, "tf_login_back");
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean resumed;

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        dialogOutsideBg.setVisibility(View.VISIBLE);
        if (pulseAnimation != null) {
            pulseAnimation.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        dialogOutsideBg.setVisibility(View.GONE);
        if (pulseAnimation != null) {
            numberLoginLayout.startAnimation(pulseAnimation);
        }
    }
}
