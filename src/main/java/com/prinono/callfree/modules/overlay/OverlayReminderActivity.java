/*
 * Shows a full-screen hint that loops an animation of a switch being slid, moving a background, a
 * toggle button and a finger icon right by the same pixel offset. startAnimation drives a
 * ValueAnimator from 0 to maxOffset, and each frame calls the three move methods. Each move method
 * records its view's starting X on first use and then places the view at start plus offset. The
 * toggle's tint changes from the "close" color to the "open" color partway through each slide.
 * Tapping the panel finishes the activity, and onDestroy cancels the animator.
 */
package com.prinono.callfree.modules.overlay;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

public class OverlayReminderActivity extends BaseActivity {
  RelativeLayout panel;
  View switchBg;
  ImageView fingerIcon;
  FloatingActionButton switchToggleFab;
  /**
   * Slide length in pixels. -1 means it has not yet been read from R.dimen.dp_30; startAnimation
   * fills it in.
   */
  int maxOffset = -1 ;
  ValueAnimator animator;
  /**
   * Starting X of each animated view, captured on the first animation frame; -1 marks "not yet
   * captured".
   */
  float switchBgStartX = -1;
  float fabStartX = -1;
  float fingerStartX = -1;

  public static void start(Activity activity) {
    if (activity != null && !activity.isFinishing()) {
      activity.startActivity(new Intent(activity, OverlayReminderActivity.class));
      // Zero enter and exit animations make the hint appear at once, with no transition.
      activity.overridePendingTransition(0, 0);
    }
  }

  void initViews() {
    fingerIcon = findViewById(R.id.iv_finger);
    switchToggleFab = findViewById(R.id.fab_switch_toggle);
    switchBg = findViewById(R.id.v_switch_bg);
    panel = findViewById(R.id.rl_panel);
    panel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // click panel to close
        finish();
      }
    });
  }

  void moveFinger(int offset) {
    // Capturing the start once, on the first frame after layout, keeps each later frame relative
    // to the original position, so offsets do not add up from frame to frame.
    if (fingerStartX == -1) {
      fingerStartX = fingerIcon.getX();
    }
    fingerIcon.setX(fingerStartX + offset);
  }

  void moveSwitchBg(int offset) {
    if (switchBgStartX == -1) {
      switchBgStartX = switchBg.getX();
    }
    switchBg.setX(switchBgStartX + offset);
  }

  void moveSwitchToggle(int offset) {
    if (fabStartX == -1) {
      fabStartX = switchToggleFab.getX();
    }
    switchToggleFab.setX(fabStartX + offset);
    // Example: with maxOffset 60 px, the close color holds while offset * 1.5 < 60, that is, for
    // offsets under 40. The open color applies from 40 to 60, so the color flips about two thirds
    // of the way through each slide.
    if (offset * 1.5 < maxOffset) {
      switchToggleFab.setBackgroundTintList(
          ColorStateList.valueOf(getResources().getColor(R.color.perm_overlay_reminder_close)));
    } else {
      switchToggleFab.setBackgroundTintList(
          ColorStateList.valueOf(getResources().getColor(R.color.perm_overlay_reminder_open)));
    }
  }

  void startAnimation() {
    if (maxOffset == -1) {
      maxOffset = getResources().getDimensionPixelSize(R.dimen.dp_30);
    }
    animator = ValueAnimator.ofInt(0, maxOffset);
    animator.setDuration(1100);
    // The slide plays once and then repeats 1000 more times, 1100 ms each, restarting from 0 each
    // time. The 800 ms start delay applies only before the first pass.
    animator.setRepeatCount(1000);
    animator.setInterpolator(new LinearInterpolator());
    animator.setStartDelay(800);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int offset = (int) animation.getAnimatedValue();
        moveSwitchBg(offset);
        moveSwitchToggle(offset);
        moveFinger(offset);
      }
    });
    animator.start();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.permission_overlay_reminder);
    initViews();
    startAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling stops further update callbacks, which would otherwise keep moving views of a
    // destroyed activity.
    if (animator != null) {
      animator.cancel();
      animator = null;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // close without animation
    overridePendingTransition(0, 0);
  }
}
