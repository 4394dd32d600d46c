/*
 * Setup screen that requests the app's main permissions and then sends the user to the system
 * overlay settings. "Set up" requests ContactPermissions.ALL_PERMISSIONS. Whatever the result,
 * proceedOrFinish then opens the overlay settings with ReturnService polling and
 * OverlayReminderActivity shown, or finishes if overlay is already allowed or no settings intent
 * exists. When ReturnService sees the overlay grant, it posts OnReturnAppEvent, and this activity
 * answers by bringing the app's task to the front. On Android 13 and later, a notification dialog
 * may come first, with a stored refusal count choosing between a runtime request and the settings
 * screen.
 */
package com.prinono.callfree.modules.perm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.event.OnReturnAppEvent;
import com.prinono.callfree.modules.main.NotificationPermissionDialog;
import com.prinono.callfree.modules.overlay.OverlayReminderActivity;
import com.prinono.callfree.modules.overlay.ReturnService;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MajorPermissionActivity extends BaseActivity {
  private CustomDialog skipDialog;
  /**
   * Worked example: the first two confirmations run the runtime request, raising the stored count
   * from 0 to 1 and then from 1 to 2. From the third confirmation on, the count is at least 2, so
   * the notification settings screen opens instead.
   */
  private void checkRefuseCount() {
    int refuseCount = SettingsStore.getInstance().getInt(
            "pref_notification_permission_refuse_count", 0);
    boolean isRefuseOver=  refuseCount >= 2;
    handleNotificationPermission(isRefuseOver);
  }
  private void handleNotificationPermission(boolean isTryOver) {
      if (isTryOver) {
          CallUtils.openNotificationSettings(this);
      } else {
          int refuseCount = SettingsStore.getInstance().getInt(
                  "pref_notification_permission_refuse_count", 0);
          // The count rises on every runtime attempt, before its result is known, so it counts
          // attempts rather than actual refusals.
          refuseCount++;
          SettingsStore.getInstance().putInt(
                  "pref_notification_permission_refuse_count", refuseCount);
          performCodeWithPermission(new PermissionCallback() {
              @Override
              public void onDenied() {

              }
              @Override
              public void onFinished() {

              }
              @Override
              public void onGranted() {
                  TextFunUtils.startCallManagerService(CallFreeApplication.getInstance());
              }
          }, ContactPermissions.NOTIFICATION_PERMISSIONS);
      }
  }
  private void proceedOrFinish(Activity activity) {
    if (!PermissionUtils.isOverlayAllowed(activity)) {
      Intent overlaySettingsIntent = PermissionUtils.createOverlaySettingsIntent(activity);
      // Without a settings intent there is no overlay screen to open, so the activity finishes.
      if (overlaySettingsIntent != null) {
        // Polling starts before the user leaves for settings, so the return event can fire as soon
        // as overlay is granted there.
        ReturnService.start(activity);
        activity.startActivityForResult(overlaySettingsIntent, 1000);
        OverlayReminderActivity.start(activity);
      } else {
        finish();
      }
    } else {
      finish();
    }
  }

  private void requestPermissions() {
    // All three outcomes lead to proceedOrFinish, so the overlay step follows whether the
    // permissions were granted, denied or the request simply finished.
    performCodeWithPermission(new PermissionCallback() {
      @Override
      public void onDenied() {
        proceedOrFinish(MajorPermissionActivity.this);
      }

      @Override
      public void onGranted() {
        proceedOrFinish(MajorPermissionActivity.this);
      }

      @Override
      public void onFinished() {
        proceedOrFinish(MajorPermissionActivity.this);
      }
    }, ContactPermissions.ALL_PERMISSIONS);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1000 is the request code used for the overlay settings in proceedOrFinish. Returning from
    // that screen ends this activity whatever the result.
    if (requestCode == 1000) {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.major_perm_layout);

    findViewById(R.id.setup).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        AnalyticsTracker.logEvent(MajorPermissionActivity.this, "btn_permission_set_up");
        AnalyticsTracker.logEvent(MajorPermissionActivity.this, "permission_all_req");

        requestPermissions();
      }
    });
    findViewById(R.id.not_now).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsTracker.logEvent(MajorPermissionActivity.this, "btn_permission_not_now");
        AnalyticsTracker.logEvent(MajorPermissionActivity.this, "pop_skip_set_up_show");
        CustomDialog.Builder builder = new CustomDialog.Builder(MajorPermissionActivity.this);
        builder.title(R.string.skip_setup);
        builder.content(R.string.skipping_set_up);
        builder.positiveText(R.string.dont_skip);
        builder.negativeColorRes(R.color.black_87_alpha);
        builder.positiveColorRes(R.color.edit_dialog_positive_color);
        builder.negativeText(R.string.skip);
        builder.callback(new CustomDialog.ButtonListener() {
          @Override public void onNegative(CustomDialog dialog) {

             AnalyticsTracker.logEvent(MajorPermissionActivity.this, "btn_skip_set_up_skip");

            dialog.dismiss();
            MajorPermissionActivity.this.finish();
          }

          @Override public void onPositive(CustomDialog dialog) {

            AnalyticsTracker.logEvent(MajorPermissionActivity.this, "btn_skip_set_up_no");

            // "Don't skip" runs the same request flow as the Set up button.
            requestPermissions();
            dialog.dismiss();
          }
        });
        skipDialog = builder.build();
        // The dialog is not cancelable, so the user must pick one of its two buttons to close it.
        skipDialog.setCancelable(false);
        skipDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        skipDialog.show();
      }
    });

    // Shown only on API 33 and later, and only while notifications are currently disabled for the
    // app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.areNotificationsEnabled(getApplicationContext())) {
      NotificationPermissionDialog notificationPermissionDialog = new NotificationPermissionDialog();
      notificationPermissionDialog.setListener(() -> checkRefuseCount());
      notificationPermissionDialog.show(getSupportFragmentManager(), null);
    }

    AnalyticsTracker.logEvent(this, "permission_show");
    // Needed for onReturnAppEvent to be delivered; it is unregistered in onDestroy.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onDestroy() {
    // Clearing the flag makes any running poll cancel its timer on its next tick, even if overlay
    // was never granted.
    ReturnService.stop();
    EventBus.getDefault().unregister(this);
    try {
      // Each event name follows its variable name.
      boolean phone = PermissionUtils.hasPhonePermissions(this);
      boolean contact = PermissionUtils.hasContactsGroupPermission(this);
      boolean micro = PermissionUtils.hasPermissions(this, "android.permission.RECORD_AUDIO");
      boolean floatWindow = PermissionUtils.isOverlayAllowed(this);
      if (phone) {
        AnalyticsTracker.logEvent(this, "permission_phone_allow");
      } else {
        AnalyticsTracker.logEvent(this, "permission_phone_no");
      }

      if (contact) {
        AnalyticsTracker.logEvent(this, "permission_contact_allow");
      } else {
        AnalyticsTracker.logEvent(this, "permission_contact_no");
      }

      if (micro) {
        AnalyticsTracker.logEvent(this, "permission_micro_allow");
      } else {
        AnalyticsTracker.logEvent(this, "permission_micro_no");
      }

      if (floatWindow) {
        AnalyticsTracker.logEvent(this, "permission_floating_window_allow");
      } else {
        AnalyticsTracker.logEvent(this, "permission_floating_window_no");
      }

      // "permission_all_allow" is logged only when all four checks are true; any missing
      // permission logs "permission_no" instead.
      if (phone && contact && micro && floatWindow) {
        AnalyticsTracker.logEvent(this, "permission_all_allow");
      } else {
        AnalyticsTracker.logEvent(this, "permission_no");
      }
      // The skip dialog exists only if "Not now" was tapped; it is dismissed so it does not
      // outlive the activity.
      if (skipDialog != null) {
        skipDialog.dismiss();
      }
    } catch (Exception e) {
      // do nothing
    }
    super.onDestroy();
  }

  /**
   * Back presses are ignored, so the screen closes only through the skip, settings-return or
   * finish paths.
   */
  @Override
  public void onBackPressed() {
    // do nothing
  }

  /**
   * MAIN thread mode delivers the event on the main thread, even though ReturnService posts it
   * from its timer thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onReturnAppEvent(OnReturnAppEvent event) {
    ActivityManager am = (ActivityManager) this.getSystemService(Activity.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
    // Every running task whose top activity belongs to this app's package is moved to the front,
    // with no extra flags.
    for (int i = 0; i < taskInfo.size(); i++) {
      if (taskInfo.get(i).topActivity.getPackageName().equals(this.getPackageName())) {
        am.moveTaskToFront(taskInfo.get(i).id, 0);
      }


    }
  }
}
