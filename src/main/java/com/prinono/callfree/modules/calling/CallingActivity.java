/*
 * Runs the full-screen in-call screen for both outgoing and incoming calls. It talks to a bound
 * CallManagerService through its binder interface, and to the user through buttons, a keypad and a
 * live call timer. onCreate reads the intent, wakes and unlocks the screen through the main-thread
 * handler, binds the service and registers for call-state broadcasts. Once the binder connects,
 * updateCallState picks the layout from the service's status code and, for an outgoing call,
 * starts dialing; broadcasts then start the timer on connect and close the screen on end.
 * Recording state is shared by the click handlers, the binder's status and a signed HTTP upload,
 * and callEnded decides whether finish really closes the activity or only sends it behind a
 * floating window.
 */
package com.prinono.callfree.modules.calling;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.common.twilio.TwilioManager;
import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.dao.data.CallLogItem;
import com.prinono.callfree.external.widget.callfloatingwindow.CallFloatWindow;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.prinono.callfree.modules.event.ChangeEndCallingEvent;
import com.prinono.callfree.modules.event.OnReturnAppEvent;
import com.prinono.callfree.modules.event.RecordingDialogEvent;
import com.prinono.callfree.modules.overlay.OverlayReminderActivity;
import com.prinono.callfree.modules.overlay.ReturnService;
import com.prinono.callfree.service.CallManagerInterface;
import com.prinono.callfree.service.CallManagerService;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.AppViewUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.PhoneNumberUtils2;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.TextFunUtils;
import com.textfun.text.free.call.R;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.DecimalUtil;
import app.util.LinkLogger;
import app.util.TextUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Handles its own button clicks and proximity-sensor readings; the sensor listener is registered
 * only between onResume and onPause.
 */
public class CallingActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {

    private static final String TAG = CallingActivity.class.getSimpleName();
    /**
     * Both are overwritten from the launching intent in onCreate; phoneNumber becomes null if the
     * "number" extra is missing, which updateCallState checks before using it.
     */
    String action = "";
    String phoneNumber = "";

    private ImageView shrinkImage;
    private View shrinkLayout;
    private TextView nameView;
    private TextView numberView;
    private TextView callTimeView;
    private TextView callingNumHint;
    private View callingNumLayout;
    private LinearLayout answerLayout;
    private ImageView rejectButton;
    private ImageView answerButton;
    private RelativeLayout hangUpSpeakerLayout;
    private ImageView keyboardButton;
    private ImageView hangUpButton;
    private ImageView speakerButton;
    private ImageView recordStateView;
    private ImageView mineRecordingView;
    private boolean speakerOn;
    private View numberLayout;
    /**
     * Characters typed on the in-call keypad, collected for display in nameView; entries are only
     * appended, never removed.
     */
    private StringBuilder dialedNumber = new StringBuilder();
    /**
     * Wall-clock start of the connected call in milliseconds, taken from the call log entry for
     * phoneNumber; the timer shows the difference between it and System.currentTimeMillis().
     */
    private long callStartTime;
    /**
     * Binder proxy set in onServiceConnected and cleared on disconnect; every use is null-checked
     * because binding completes asynchronously after onCreate.
     */
    private CallManagerInterface callService;
    /**
     * Once true, finish() really destroys the activity and onPause stops showing the floating call
     * window. It is set on reject, hang-up, the end-call broadcast, a dismissed unavailable
     * dialog, an empty caller number, or a ChangeEndCallingEvent.
     */
    private boolean callEnded;
    private KeyguardManager keyguardManager;

    private KeyguardManager.KeyguardLock keyguardLock;

    private View callRateLayout;

    private BitmapDrawable background;
    private boolean hasContactName;
    private String displayName;
    private RequestSigner httpClient;

    private AlphaAnimation blinkAlpha;

    private View redPointView;

    private AnimatorSet rotateAnimatorSet;

    private AnimationSet animationSet;

    private boolean permissionRequested;

    private PowerManager.WakeLock wakeLock;

    /**
     * -1 means the intent carried no "rate" extra; in that case the rate panel is never requested.
     */
    private double callRate = -1;

    private PowerManager.WakeLock proximityWakeLock = null;

    private Sensor proximitySensor;
    private SensorManager sensorManager;
    /**
     * Proximity readings below this value count as near, and onSensorChanged then turns the screen
     * off through proximityWakeLock.
     */
    private float proximityMaxRange;
    private ObjectAnimator blinkAnimator;
    /**
     * recordingStarted flips once on the first start, recording says whether the next upload
     * reports an active recording, and recordingStopped makes the stop path and the
     * "new_recording" flag run at most once per call.
     */
    private boolean recordingStarted = false;
    private boolean recording = false;
    /**
     * Last status code read from the service in updateCallState; uploadRecordingInfo sends "0" as
     * the receive value when it is 1001 and "1" for anything else.
     */
    private int callStatus = 0;
    private boolean recordingStopped = false;

    /**
     * The first tap starts recording. A second tap sends command 1010, updates the UI and uploads
     * the stop. stopRecordingUi makes the record button unclickable, so there is no third state.
     */
    private void toggleRecording() {
        if (!recordingStarted) {
            recordingStarted = true;
            startRecording();
        } else {
            sendRecordCommand(1010);
            recordingStopped = true;
            stopRecordingUi();
            updateRecordingState();
            SettingsStore.getInstance().putBoolean("new_recording", true);
        }
    }

    /**
     * Fades the timer text from full alpha to 0.3 and back, 1500 ms each way, by chaining two
     * AlphaAnimations through their end listeners and then recursing. The blink therefore repeats
     * until handler message 0 cancels the running animation and detaches its listener.
     */
    public void startTimeBlink() {
        blinkAlpha = new AlphaAnimation(1.0f, 0.3f);
        blinkAlpha.setDuration(1500);
        callTimeView.startAnimation(blinkAlpha);
        blinkAlpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            // Only when the fade-out ends does the fade-in start, and only its end restarts the
            // cycle, so removing a listener breaks the chain.
            @Override
            public void onAnimationEnd(Animation animation) {
                blinkAlpha = new AlphaAnimation(0.3f, 1.0f);
                blinkAlpha.setDuration(1500);
                callTimeView.startAnimation(blinkAlpha);
                blinkAlpha.setAnimationListener(new AlphaAnimation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startTimeBlink();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * Creates a bright-screen wake lock that also turns the screen on. Reference counting is off,
     * so the single release in releaseWakeLock drops it however often it was acquired. The lock is
     * stored in the field for that release.
     */
    private void acquireWakeLock(int timeout) {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(timeout);
        this.wakeLock = wakeLock;
    }

    /**
     * The boolean returned by the binder's isIdle() is taken as the answer outcome: it is logged
     * as "tf_answer_call_true" or "_false", and false opens the unavailable dialog, whose
     * dismissal closes the screen.
     */
    private void answerCall() {
        if (callService != null) {
            try {
                boolean answered = callService.isIdle();
                AnalyticsTracker.logEvent(this, "tf_answer_call_" + answered);

                if (!answered) {
                    showServiceUnavailable();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * If the contact permissions are already granted, the call is answered at once. Otherwise a
     * runtime request is issued under code 88, whose result comes back through
     * onRequestPermissionsResult to handlePermissionResult.
     */
    private void requestCallPermission() {
        if (PermissionUtils.hasPermissions(this, ContactPermissions.permissions)) {
            answerAllowed();
        } else {
            permissionRequested = false;
            AnalyticsTracker.logEvent(this, "answer_call_no");
            ActivityCompat.requestPermissions(this, ContactPermissions.permissions, 88);
        }
    }

    /**
     * Only logs whether the contact permissions are granted right now and clears
     * permissionRequested; nothing is requested here.
     */
    private void logAnswerPermission() {
        if (PermissionUtils.hasPermissions(this, ContactPermissions.permissions)) {
            permissionRequested = false;
            AnalyticsTracker.logEvent(this, "answer_call_allow");
        } else {
            permissionRequested = false;
            AnalyticsTracker.logEvent(this, "answer_call_no");
        }
    }

    private CallStateReceiver callStateReceiver = new CallStateReceiver();

    /**
     * Binds with BIND_IMPORTANT. The connection callback, not this method, publishes callService,
     * so the binder cannot be used right after this returns.
     */
    private void bindCallService() {
        Intent intent = new Intent(this, CallManagerService.class);
        intent.setAction("com.prinono.callfree.BIND_SERVICE");
        bindService(intent, serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Fetches KeyguardManager lazily and reports true if the keyguard is secure, locked or in
     * restricted input mode. Older API levels get fewer checks because isDeviceLocked needs API 22
     * and isKeyguardSecure and isKeyguardLocked need API 16. disableKeyguard relies on this call
     * having filled keyguardManager.
     */
    private boolean isDeviceSecured() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return keyguardManager.isKeyguardSecure() || keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return keyguardManager.isKeyguardSecure() || keyguardManager.isKeyguardLocked() || keyguardManager.inKeyguardRestrictedInputMode();
        }
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Re-checks the permissions after the system dialog. If they were granted, the call is
     * answered; if not, the refusal is logged and the user is sent to the app settings screen
     * instead.
     */
    private void checkAnswerPermission(String[] permissions) {
        if (PermissionUtils.hasPermissions(this, permissions)) {
            answerAllowed();
        } else {
            rejectCall();
        }
    }

    private void handlePermissionResult(int requestCode, String[] permissions) {
        // Only request code 88, issued by requestCallPermission, is handled; grantResults are
        // never read, and the permissions are queried again instead.
        if (requestCode == 88) {
            checkAnswerPermission(permissions);
        }

    }

    /**
     * Recording is allowed only when the "dialSuccessState" preference is true and the timer text
     * is non-empty and contains no "...". A blank timer, or any text with an ellipsis, therefore
     * blocks the record button.
     */
    private boolean canRecord() {
        return SettingsStore.getInstance().getBoolean("dialSuccessState", false)
                && !TextUtils.isEmpty(callTimeView.getText()) && !callTimeView.getText().toString().trim().contains("...");
    }

    /**
     * Runs from onDestroy. It posts a RecordingDialogEvent on the default EventBus only when the
     * call has ended, the dial succeeded and a recording was stopped, so another subscriber can
     * react after this screen is gone.
     */
    private void showRecordingDialogIfNeeded() {
        boolean dialSuccess = SettingsStore.getInstance().getBoolean("dialSuccessState", false);
        if (callEnded
                && dialSuccess
                && recordingStopped) {
            EventBus.getDefault().post(new RecordingDialogEvent());
        }
    }

    /**
     * On connect, the raw binder is wrapped through CallManagerStub.asInterface and the screen is
     * refreshed from the service's current state. This is the point where outgoing dialing is
     * triggered, through status 1004.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            callService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            callService = CallManagerInterface.CallManagerStub.asInterface(service);
            updateCallState();
        }
    };

    /**
     * Parses the upload response. Only a "message" containing "success" leads to the "date" field
     * being parsed as a nested JSON string and its RecordSid being stored; the later stop upload
     * sends it as RecorderSid.
     */
    private void handleRecordResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            boolean result = jsonObject.optBoolean("result", false);
            String message = jsonObject.optString("message", "");

            // Any other message, or any parse error, leaves the previously stored RecordSid in
            // place.
            if (message.contains("success")) {
                String time = jsonObject.optString("date");
                JSONObject dateObject = new JSONObject(time);
                SettingsStore.getInstance().putString("RecordSid", dateObject.optString("RecordSid"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes one keypad character to the service through its isBlocked(String) method; without a
     * binder the character is only shown on screen.
     */
    private void sendDtmf(String digit) {
        if (callService != null) {
            try {
                callService.isBlocked(digit);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void startIdleThread() {
        new Thread(new Runnable() {
            public void run() {
            }
        }).start();
    }

    /**
     * Main-thread message switch. Code 0 is the call timer, 1 dials, 2 and 3 release or disable
     * the keyguard, 4 and 5 acquire or release the wake lock, 7 applies a background, 9 binds and
     * registers again, and 10 shows the rate panel.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Elapsed milliseconds are formatted here; for example, a call connected
                    // 65,000 ms ago passes 65000 to TextUtil.formatDuration. The message then
                    // reposts itself every 1000 ms until onDestroy removes all messages.
                    String time = TextUtil.formatDuration(System.currentTimeMillis() - callStartTime);
                    callTimeView.setText(time);
                    if (blinkAlpha != null) {
                        blinkAlpha.cancel();
                        blinkAlpha.setAnimationListener(null);
                    }
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
                // Dialing happens only when the activity was started with the MAKE_CALL action.
                // The caller's own number comes from CommonUser and is shown in the hint row; an
                // empty number ends and closes the screen without dialing.
                case 1:
                    if ("com.prinono.callfree.MAKE_CALL".equals(action)) {
                        CommonUser user = CommonUser.getCurrentUser();
                        String fromNum = user.getCallNum(CallingActivity.this);
                        if (!TextUtils.isEmpty(fromNum)) {
                            callingNumLayout.setVisibility(View.VISIBLE);
                            callingNumHint.setText(fromNum);
                            makeCall(fromNum, phoneNumber);
                        } else {
                            callEnded = true;
                            finish();
                        }
                    }
                    break;
                case 2:
                    releaseKeyguard();
                    break;
                case 3:
                    disableKeyguard();
                    break;
                case 4:
                    acquireWakeLock(-1);
                    break;
                case 5:
                    releaseWakeLock();
                    break;
                case 6:
                    startIdleThread();
                    break;
                case 7:
                    if (background != null) {
                        AppViewUtils.setBackgroundCompat(findViewById(R.id.activity_calling_container), background);
                    }
                    break;
                case 9:
                    bindCallService();
                    registerCallReceiver();
                    break;
                // arg1 is the rate multiplied by 1000 in onCreate and divided back here, so an
                // arg1 of 25 is formatted as 0.025. The panel appears only when
                // TextFunUtils.getAvailableMinutes returns more than zero.
                case 10:
                    int rate = msg.arg1;
                    int availableMinutes = TextFunUtils.getAvailableMinutes(rate);
                    if (availableMinutes > 0) {
                        TextView rateContent = (TextView) callRateLayout.findViewById(R.id.calling_rate_content);
                        TextView durationContent = (TextView) callRateLayout.findViewById(R.id.calling_duration_content);
                        rateContent.setText(getString(R.string.calling_rate_content, CallUtils.formatCentsPrecise(CallingActivity.this, rate / 1000.0, true)));
                        durationContent.setText(getString(R.string.calling_duration_content, String.valueOf(availableMinutes)));
                        callRateLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Unbinding a service that is not bound, or unregistering a receiver that is not registered,
     * throws IllegalArgumentException. This helper and unregisterCallReceiver catch and log it, so
     * onDestroy can call both unconditionally.
     */
    private void unbindCallService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            LinkLogger.log(TAG, "Make a protection for unregister call service.");
        }
    }

    private void unregisterCallReceiver() {
        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            LinkLogger.log(TAG, "Make a protection for register broadcast intent receiver.");
        }
    }

    /**
     * Subscribes CallStateReceiver to four call-state actions; of these, only STATE_END_CALL and
     * STATE_CONNECTED change anything on screen.
     */
    private void registerCallReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.prinono.callfree.STATE_END_CALL");
        intentFilter.addAction("com.prinono.callfree.STATE_PREPARED");
        intentFilter.addAction("com.prinono.callfree.STATE_CONNECTING");
        intentFilter.addAction("com.prinono.callfree.STATE_CONNECTED");
        registerReceiver(callStateReceiver, intentFilter);
    }

    /**
     * Wiggles the view through rotation keyframes 0, 20, -20, 12, -12, 6, -6 and 0 degrees. Repeat
     * count 3 plays the sequence four times, the set's 1500 ms duration overrides the animator's
     * own, and playback starts after 500 ms. The set is kept so that updateRedPoint and onDestroy
     * can cancel it.
     */
    private void startShake(View view) {
        rotateAnimatorSet = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 20f, -20f, 12f, -12f, 6f, -6f, 0f);
        animator.setRepeatCount(3);
        rotateAnimatorSet.playTogether(animator);
        rotateAnimatorSet.setDuration(1500);
        rotateAnimatorSet.setStartDelay(500);
        rotateAnimatorSet.start();
    }

    /**
     * Releases only a held lock and then nulls the field, so later calls do nothing. Any exception
     * from release is logged rather than thrown out of the end-of-call paths.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            LinkLogger.log(TAG, " Cannot release wake lock.");
        }
    }

    /**
     * Runs when the contact permissions were denied: it logs the refusal, clears the guard and
     * opens the app's settings page so the user can grant them; the call is not answered.
     */
    private void rejectCall() {
        permissionRequested = false;
        AnalyticsTracker.logEvent(this, "answer_call_no");

        AppSettingsHelper.openSettings(this);
    }

    /**
     * Answers through the binder and swaps the answer/reject row for the hang-up/speaker row; the
     * swap happens even when answerCall finds no binder.
     */
    private void answerAllowed() {
        AnalyticsTracker.logEvent(this, "answer_call_allow");
        permissionRequested = false;
        answerCall();
        answerLayout.setVisibility(View.GONE);
        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only for intents with request_dial_perm set to true. It sets the guard, and
     * logAnswerPermission then logs the grant state and clears the guard again.
     */
    private void checkDialPermission(boolean request) {
        if (request && !permissionRequested) {
            permissionRequested = true;
            logAnswerPermission();
        }
    }

    /**
     * Acts only while overlays are not allowed: it starts ReturnService, opens the system overlay
     * settings and launches OverlayReminderActivity, in that order.
     */
    private void requestOverlayPermission(Activity activity) {
        if (!PermissionUtils.isOverlayAllowed(activity)) {
            ReturnService.start(activity);
            PermissionUtils.openOverlaySettings(activity);
            OverlayReminderActivity.start(activity);
        }
    }

    /**
     * Re-enables a keyguard this screen disabled and clears both keyguard fields, so the next
     * isDeviceSecured fetches a fresh KeyguardManager. Without a lock from disableKeyguard it does
     * nothing.
     */
    private void releaseKeyguard() {
        if (keyguardLock != null) {
            try {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
                keyguardManager = null;
            } catch (SecurityException e) {
                LinkLogger.log(TAG, "Cannot lock keyguard");
            }
        }
    }

    /**
     * Disables the keyguard only when isDeviceSecured reports it as secure or locked; that call
     * also initialises keyguardManager, which newKeyguardLock needs. A SecurityException leaves
     * keyguardLock set but the keyguard unchanged.
     */
    private void disableKeyguard() {
        if (isDeviceSecured()) {
            keyguardLock = keyguardManager.newKeyguardLock(getClass().getCanonicalName());
            try {
                keyguardLock.disableKeyguard();
            } catch (SecurityException e) {
                LinkLogger.log(TAG, "Cannot unlock keyguard");
            }
        }
    }

    /**
     * Sends a recording command code through the binder's isSlotActive(int): 1008 when recording
     * starts, 1009 on hang-up, and 1010 when the record button stops it.
     */
    private void sendRecordCommand(int status) {
        if (callService != null) {
            try {
                callService.isSlotActive(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the speaker toggle through the binder's setAutoAnswer(boolean); onClick has already
     * switched the button image, whether or not a binder is present.
     */
    private void setSpeaker(boolean on) {
        if (callService != null) {
            try {
                callService.setAutoAnswer(on);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Kept so onDestroy can dismiss a dialog that is still showing before the window is torn down.
     */
    private Dialog dialog;

    /**
     * Dismissing the dialog marks the call as ended and finishes, so a failed answer or dial
     * closes the screen once the user closes the tip. show() is wrapped because the activity may
     * already be finishing.
     */
    private void showServiceUnavailable() {
        dialog = DialogUtils.showTipsDialog(this, getString(R.string.service_not_available));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                callEnded = true;
                finish();
            }
        });

        try {
            dialog.show();
        } catch (IllegalArgumentException e) {
            LinkLogger.log(TAG, " Cannot show the dialog caused of finishing.");
        }
    }

    /**
     * While the call is active, the activity is only moved to the back of its task, which keeps
     * the binder, receiver and timer alive. Back, shrink and the other finish() calls all depend
     * on this, and only a set callEnded lets the activity be destroyed.
     */
    @Override
    public void finish() {
        if (callEnded) {
            super.finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Shows the keypad. If characters were already typed, they replace the name, and the separate
     * number line is hidden for known contacts; otherwise the display name is restored.
     */
    private void showDialpad() {
        if (nameView != null) {
            if (!TextUtils.isEmpty(dialedNumber.toString())) {
                nameView.setText(dialedNumber.toString());
                if (hasContactName) {
                    numberView.setVisibility(View.INVISIBLE);
                }
            } else {
                nameView.setText(displayName);
            }
            numberLayout.setVisibility(View.VISIBLE);
            keyboardButton.setImageResource(R.drawable.ic_call_dial_pressed);
        }
    }

    /**
     * Called from onResume, so the red badge follows overlay-permission changes made in system
     * settings while the screen was in the background. While permission is still missing, it also
     * cancels the shake animation.
     */
    private void updateRedPoint() {
        boolean allowed = PermissionUtils.isOverlayAllowed(this);

        redPointView = findViewById(R.id.red_point);
        if (allowed) {
            redPointView.setVisibility(View.GONE);
        } else {
            redPointView.setVisibility(View.VISIBLE);
            if (rotateAnimatorSet != null) {
                rotateAnimatorSet.cancel();
            }
        }
    }

    /**
     * Shows the overlay-permission guide only while the "pref_calling_overlay_guide_show"
     * preference is true (its default) and overlays are not allowed. Tapping the guide hides it
     * and clears the preference, so it does not appear again.
     */
    private void showOverlayGuide(Context context) {
        if (!SettingsStore.getInstance().getBoolean("pref_calling_overlay_guide_show", true)) {
            return;
        }

        boolean allowed = PermissionUtils.isOverlayAllowed(context);
        if (!allowed) {
            final View guideView = findViewById(R.id.overlay_guide);
            guideView.setVisibility(View.VISIBLE);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView.setVisibility(View.GONE);
                    SettingsStore.getInstance().putBoolean("pref_calling_overlay_guide_show", false);
                }
            });
        }
    }

    /**
     * Refreshes the screen from the service once the binder is connected. The contact lookup
     * decides between a contact name with the formatted number below it and the formatted number
     * alone. The stored recording status is then restored, and the call status chooses the layout.
     */
    private void updateCallState() {
        if (callService != null) {
            if (phoneNumber == null) {
                return;
            }
            ContactInfo contactInfo = ContactInfo.getByNumber(phoneNumber, true);
            hasContactName = contactInfo.isRegistered();

            if (hasContactName) {
                displayName = contactInfo.getName();
                nameView.setText(displayName);
                numberView.setText(PhoneNumberUtils2.formatNumber(phoneNumber));
            } else {
                displayName = PhoneNumberUtils2.formatNumber(phoneNumber);
                nameView.setText(displayName);
                numberView.setVisibility(View.INVISIBLE);
            }

            try {
                // getCallCount() supplies the recording status code used by restoreRecordingState;
                // for example, 1008 brings back the blinking indicator when the screen is rebuilt
                // during a recording.
                int recordStatus = callService.getCallCount();
                restoreRecordingState(recordStatus);

                // 1004 dials through handler message 1, and 1002 shows the hang-up row with
                // blinking calling text. 1001 shows the answer row and hides the timer and the
                // rate panel. 1003 restarts the timer from the call log's start time, and leaves
                // the rows unchanged if no entry exists.
                final int state = callService.getStatus();
                callStatus = state;
                if (state == 1004) {
                    handler.sendEmptyMessage(1);
                } else if (state == 1002) {
                    answerLayout.setVisibility(View.GONE);
                    hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                    callTimeView.setVisibility(View.VISIBLE);
                    callTimeView.setText(getString(R.string.calling));
                    startTimeBlink();
                } else if (state == 1001) {
                    AnalyticsTracker.logEvent(this, "answer_call_show");
                    callTimeView.setVisibility(View.INVISIBLE);
                    answerLayout.setVisibility(View.VISIBLE);
                    hangUpSpeakerLayout.setVisibility(View.GONE);
                    callTimeView.setText("");
                    callRateLayout.setVisibility(View.INVISIBLE);
                } else if (state == 1003) {
                    callTimeView.setVisibility(View.VISIBLE);
                    CallLogItem log = CallLogManager.getCallLogByNumber(CallingActivity.this, phoneNumber);
                    if (log != null) {
                        answerLayout.setVisibility(View.GONE);
                        hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                        callStartTime = log.getDateStart();
                        handler.sendEmptyMessage(0);
                    }
                    callRateLayout.setVisibility(View.INVISIBLE);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The hang-up request goes through the binder's isRunning() method; the click handler still
     * releases locks and closes the screen even without a binder.
     */
    private void hangUpCall() {
        if (callService != null) {
            try {
                callService.isRunning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The boolean from setCallRate(from, to) decides success; false logs "call_initiate_failed"
     * and opens the unavailable dialog. A SecurityException from the binder call leads to the
     * contact-permission request rather than a crash.
     */
    private void makeCall(String fromNumber, String toNumber) {
        if (callService != null) {
            try {
                boolean made = callService.setCallRate(fromNumber, toNumber);
                AnalyticsTracker.logEvent(this, "tf_make_call_" + made);

                if (!made) {
                    AnalyticsTracker.logEvent(getApplicationContext(), "call_initiate_failed");
                    showServiceUnavailable();
                    return;
                }
                final int state = callService.getStatus();
                // Only if the service already reports status 1002 does the screen switch to the
                // hang-up row, start the blink and log success under a call type: "buy", "verify",
                // or anything else as the anonymous type.
                if (state == 1002) {

                    showOverlayGuide(this);
                    answerLayout.setVisibility(View.GONE);
                    hangUpSpeakerLayout.setVisibility(View.VISIBLE);
                    callTimeView.setText(getString(R.string.calling));
                    startTimeBlink();
                    String callType = CallUtils.getCallType(this);

                    if (TextUtils.equals(callType, "buy")) {
                        AnalyticsTracker.logEvent(this, "use_tf_make_call_success");
                    } else if (TextUtils.equals(callType, "verify")) {
                        AnalyticsTracker.logEvent(this, "use_verify_make_call_success");
                    } else {
                        AnalyticsTracker.logEvent(this, "use_anon_make_call_success");
                    }
                    AnalyticsTracker.logEvent(this, "call_initiate_success");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                requestCallPermission();
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends command 1008, switches the record icon, starts the endless blink on the indicator and
     * uploads the start with flag set to true.
     */
    private void startRecording() {
        sendRecordCommand(1008);
        AnalyticsTracker.logEvent(this, "click_call_record_start");
        recording = true;
        recordStateView.setImageResource(R.drawable.ic_call_recorder_pressed);
        mineRecordingView.setVisibility(View.VISIBLE);
        startBlink(mineRecordingView);
        uploadRecordingInfo();
    }

    private void stopBlink() {
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
        mineRecordingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on hang-up. It always sends command 1009, but runs the UI stop and the stop upload
     * only for a recording that started and was not yet stopped, so hanging up after a manual stop
     * does not upload twice.
     */
    private void stopRecording() {
        sendRecordCommand(1009);
        if (recordingStarted && !recordingStopped) {
            recordingStopped = true;
            stopRecordingUi();
            updateRecordingState();
            SettingsStore.getInstance().putBoolean("new_recording", true);
        }
    }

    /**
     * Also makes the record button unclickable; since recordingStarted never resets, a recording
     * can be started at most once per screen.
     */
    private void stopRecordingUi() {
        AnalyticsTracker.logEvent(this, "click_call_record_stop");
        recordStateView.setImageResource(R.drawable.ic_call_recorder_no_normal);
        recordStateView.setClickable(false);
        SettingsStore.getInstance().putBoolean("new_recording", true);
        stopBlink();
    }

    /**
     * recording is cleared before the upload, so the request sends flag false together with the
     * stored RecordSid as RecorderSid.
     */
    private void updateRecordingState() {
        recording = false;
        uploadRecordingInfo();
    }

    private void logRecordingState() {
        if (recordingStarted) {
            AnalyticsTracker.logEvent(this, "call_record_true");
        } else {
            AnalyticsTracker.logEvent(this, "call_record_false");
        }
    }

    /**
     * Fades the view from opaque to transparent over 2000 ms and repeats without end until
     * stopBlink cancels it.
     */
    private void startBlink(View view) {
        blinkAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        blinkAnimator.setDuration(2000);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.start();
    }

    /**
     * Mirrors the service's recording status on a newly bound screen. 1008 marks the recording as
     * started and active and sends 1008 again without uploading; 1010 marks it stopped and
     * disables the button; 1009 changes nothing.
     */
    private void restoreRecordingState(int status) {
        if (status == 1008) {
            recordingStarted = true;
            sendRecordCommand(1008);
            AnalyticsTracker.logEvent(this, "click_call_record_start");
            recording = true;
            recordStateView.setImageResource(R.drawable.ic_call_recorder_pressed);
            mineRecordingView.setVisibility(View.VISIBLE);
            startBlink(mineRecordingView);
        } else if (status == 1009) {
            //NO-OP
        } else if (status == 1010) {
            recordingStopped = true;
            stopRecordingUi();
        }
    }

    /**
     * Reacts to call-state broadcasts. End of call releases the wake lock and keyguard, sets
     * callEnded so finish() really destroys the activity, and removes the floating window.
     * Connected starts the timer from the call log. Prepared and connecting arrive but change
     * nothing.
     */
    private class CallStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.prinono.callfree.STATE_END_CALL")) {
                    releaseWakeLock();
                    releaseKeyguard();
                    callEnded = true;
                    // A recording still running when the call ends this way is only marked stopped
                    // and flagged as new; no stop command or stop upload is sent here.
                    if (recordingStarted && !recordingStopped) {
                        recordingStopped = true;
                        SettingsStore.getInstance().putBoolean("new_recording", true);
                    }
                    finish();
                    CallFloatWindow.dismiss(getApplicationContext());
                    CallFloatWindow.dismiss(getApplicationContext());
                } else if (action.equals("com.prinono.callfree.STATE_PREPARED")) {

                } else if (action.equals("com.prinono.callfree.STATE_CONNECTING")) {

                } else if (action.equals("com.prinono.callfree.STATE_CONNECTED")) {
                    // The timer starts only if a call log entry exists for phoneNumber, because
                    // its start time is the base for the elapsed value.
                    CallLogItem log = CallLogManager.getCallLogByNumber(CallingActivity.this, phoneNumber);
                    if (log != null) {
                        callStartTime = log.getDateStart();
                        handler.sendEmptyMessage(0);
                        callTimeView.setVisibility(View.VISIBLE);
                        callRateLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Reports a recording start or stop to the recording endpoint. The parameters carry the user
     * id, whether this was an incoming call, the recording flag and the call sid; a stop also
     * carries the RecordSid saved from the start response. The md5 value has to match a digest
     * built from the same values, so the concatenation order must stay as it is.
     */
    private void uploadRecordingInfo() {
        final CommonUser user = CommonUser.getCurrentUser();
        String sid = SettingsStore.getInstance().getString("pref_key_calling_sid");
        String userId = user.getUid();

        RequestParams params = new RequestParams();

        params.put("uid", userId);
        params.put("receive", callStatus == 1001 ? "0" : "1");
        params.put("flag", recording);
        params.put("CallSid", sid);
        if (!recording) {
            params.put("RecorderSid", SettingsStore.getInstance().getString("RecordSid"));
        }
        // request signature over call data, credential, app signature and native key
        String sb = sid +
                recording +
                userId +
                TwilioManager.getInstance().getCredential() +
                CallUtils.getAppSignatureHashFor(this) +
                CipherUtils.getCipherKeyFromJNI();

        // The boolean is joined as text; for example, a stop with sid "CA1" and uid "u9" hashes a
        // string that starts "CA1falseu9", followed by the credential, the app signature hash and
        // the native key.
        params.put("md5", RequestSigner.md5(sb.getBytes()));

        // Adds signing parameters built from the user id and the current timestamp to the shared
        // client before posting. The 5000 ms timeout applies to this request, and a failure is
        // ignored, which keeps any earlier RecordSid.
        httpClient.addSignedParams(user.getUid(), CommonUser.getTimestampStr());

        httpClient.setTimeout(5000);
        httpClient.post("https://recording.voiceapp.example/Recording.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                handleRecordResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });

    }

    /**
     * Prepares a proximity screen-off wake lock without acquiring it and looks up the proximity
     * sensor. On devices without one, proximitySensor stays null, and onResume and onPause then
     * skip the listener. Exceptions are logged and may leave the fields partly set.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void initSensor() {
        try {
            PowerManager pManager = ((PowerManager) getSystemService(POWER_SERVICE));
            proximityWakeLock = pManager.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MyPower");
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proximitySensor != null) {
                proximityMaxRange = proximitySensor.getMaximumRange();
            }
        } catch (Exception e) {
            LinkLogger.log(TAG, "init sensor exception happens: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags let the call screen appear over the lock screen and turn the display on
        // for an incoming call.
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        setContentView(R.layout.calling_activity_layout);

        initSensorView();

        shrinkImage = (ImageView) findViewById(R.id.shrink_img);
        shrinkImage.setOnClickListener(this);
        answerLayout = (LinearLayout) findViewById(R.id.hang_up_or_answer_layout);
        rejectButton = (ImageView) findViewById(R.id.receiver_reject);
        rejectButton.setOnClickListener(this);
        answerButton = (ImageView) findViewById(R.id.answer);
        answerButton.setOnClickListener(this);
        hangUpSpeakerLayout = (RelativeLayout) findViewById(R.id.hang_up_speaker_layout);
        keyboardButton = (ImageView) findViewById(R.id.digital_keyboard);
        hangUpButton = (ImageView) findViewById(R.id.hang_up);
        hangUpButton.setOnClickListener(this);
        speakerButton = (ImageView) findViewById(R.id.speaker);
        speakerButton.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);
        callTimeView = (TextView) findViewById(R.id.call_time);
        callingNumHint = (TextView) findViewById(R.id.calling_num_hint);
        callingNumLayout = findViewById(R.id.calling_num_layout);
        numberLayout = findViewById(R.id.layout_number);
        keyboardButton.setOnClickListener(this);
        callRateLayout = findViewById(R.id.calling_rate_layout);
        callRateLayout.setVisibility(View.INVISIBLE);

        recordStateView = (ImageView) findViewById(R.id.hang_up_speaker_iv_record_state);
        mineRecordingView = (ImageView) findViewById(R.id.iv_recording_mine);
        recordStateView.setOnClickListener(this);
        httpClient = RequestSigner.getInstance();

        boolean requestDialPerm = false;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            phoneNumber = intent.getStringExtra("number");
            callRate = intent.getDoubleExtra("rate", -1);
            requestDialPerm = intent.getBooleanExtra("request_dial_perm", false);
        }

        // Wake-lock and keyguard changes go through the handler, so they run after onCreate
        // returns, on the main thread and in posting order: wake lock first, then keyguard.
        handler.sendEmptyMessage(4);
        handler.sendEmptyMessage(3);
        rejectButton.setImageResource(R.drawable.ic_call_hangup);
        answerButton.setImageResource(R.drawable.ic_call_connect);
        keyboardButton.setImageResource(R.drawable.ic_call_dial_normal);
        hangUpButton.setImageResource(R.drawable.ic_call_hangup);
        speakerButton.setImageResource(R.drawable.ic_call_speaker_normal);
        recordStateView.setImageResource(R.drawable.ic_call_recorder_normal);
        // The rate panel is requested only for outgoing calls that carried a rate; the rate is
        // scaled by 1000 and truncated to an int so it fits in arg1.
        if (callRate != -1 && action != null && "com.prinono.callfree.MAKE_CALL".equals(action)) {
            Message msg = new Message();
            msg.what = 10;
            msg.arg1 = DecimalUtil.multiply2(callRate, 1000.0).intValue();
            handler.sendMessage(msg);
        }
        // All views are looked up before binding, because onServiceConnected calls updateCallState
        // at once and that method writes to them.
        bindCallService();
        registerCallReceiver();

        EventBus.getDefault().register(this);

        // This only logs the permission state; the actual request happens when the answer button
        // is tapped.
        checkDialPermission(requestDialPerm);
        boolean allowed = PermissionUtils.isOverlayAllowed(this);

        redPointView = findViewById(R.id.red_point);
        shrinkLayout = findViewById(R.id.shrink_layout);
        // Without overlay permission, the shrink control shakes and shows a red badge to draw
        // attention; with permission, both stay off.
        if (allowed) {
            redPointView.setVisibility(View.GONE);
            if (rotateAnimatorSet != null) {
                rotateAnimatorSet.cancel();
            }
        } else {
            startShake(shrinkLayout);
            redPointView.setVisibility(View.VISIBLE);
        }
    }

    private void initSensorView() {
        initSensor();
    }

    /**
     * A later intent delivered to this screen only repeats the permission logging; its action and
     * number are not read, so the current call stays on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean requestDialPerm = intent.getBooleanExtra("request_dial_perm", false);
            checkDialPermission(requestDialPerm);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Leaving the screen while the call is active shows a floating call window that carries the
     * action and number. From API 23 this needs overlay permission; earlier versions show it
     * unconditionally.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.unregisterListener(this);
        }

        if (!callEnded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    CallFloatWindow.showWithAction(this, action, phoneNumber);
                }
            } else {
                CallFloatWindow.showWithAction(this, action, phoneNumber);
            }
        }
    }

    /**
     * Coming back hides the floating window, refreshes the overlay badge and listens to the
     * proximity sensor again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRedPoint();

        if (sensorManager != null && proximitySensor != null) {
            sensorManager.registerListener(this, proximitySensor,
                    SensorManager.SENSOR_DELAY_UI);
        }

        CallFloatWindow.hide();
    }

    /**
     * Brings to the front every running task whose top activity belongs to this package; any
     * failure is silently ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReturnAppEvent(OnReturnAppEvent event) {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(Integer.MAX_VALUE);
            for (int j = 0; j < taskInfoList.size(); j++) {
                if (taskInfoList.get(j).topActivity.getPackageName().equals(getPackageName())) {
                    am.moveTaskToFront(taskInfoList.get(j).id, 0);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // With overlays allowed, finish() only sends the task to the back, because the call is
            // still active, and onPause then shows the floating window. Without overlays, the
            // permission flow is started instead.
            case R.id.shrink_img:
                AnalyticsTracker.logEvent(this, "action_calling_shrink");

                boolean enable = PermissionUtils.isOverlayAllowed(this);
                if (!enable) {
                    requestOverlayPermission(this);
                    AnalyticsTracker.logEvent(this, "floating_window_no");
                    AnalyticsTracker.logEvent(this, "action_calling_shrink_pop");
                } else {
                    AnalyticsTracker.logEvent(this, "floating_window_allow");
                    finish();
                }
                break;
            // Logs the binder's isConnected() result, then releases the locks and marks the call
            // ended, so finish() destroys the screen.
            case R.id.receiver_reject:
                AnalyticsTracker.logEvent(this, "click_answer_call_reject");
                if (callService != null) {
                    try {
                        AnalyticsTracker.logEvent(this, "tf_reject_call_" + callService.isConnected());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                releaseWakeLock();
                releaseKeyguard();
                callEnded = true;
                finish();
                break;
            case R.id.answer:
                AnalyticsTracker.logEvent(this, "click_answer_call_receive");
                // The flag blocks repeated taps while an answer attempt is in progress; each path
                // of requestCallPermission clears it again.
                if (permissionRequested) {
                    return;
                }
                permissionRequested = true;
                requestCallPermission();
                break;
            case R.id.hang_up:
                AnalyticsTracker.logEvent(this, "click_hangup_btn");
                if (TwilioManager.isConnectedEvent) {
                    AnalyticsTracker.logEvent(this, "action_calling_hangup");
                }

                // The service is told to hang up and recording is stopped before callEnded is set,
                // so the last finish() really closes the screen.
                hangUpCall();
                releaseWakeLock();
                releaseKeyguard();
                stopRecording();
                callEnded = true;
                finish();
                break;

            case R.id.hang_up_speaker_iv_record_state:
                if (canRecord()) {
                    toggleRecording();
                }
                break;

            case R.id.speaker:
                // The local flag and the icon change first, and the new state is then sent to the
                // service.
                speakerOn = !speakerOn;
                if (speakerOn) {
                    speakerButton.setImageResource(R.drawable.ic_call_speaker_pressed);
                } else {
                    speakerButton.setImageResource(R.drawable.ic_call_speaker_normal);
                }
                setSpeaker(speakerOn);
                break;
            // Toggles the keypad. Hiding it restores the display name and, for contacts, the
            // number line.
            case R.id.digital_keyboard:
                if (numberLayout.getVisibility() == View.VISIBLE) {
                    numberLayout.setVisibility(View.INVISIBLE);
                    nameView.setText(displayName);
                    if (hasContactName) {
                        numberView.setVisibility(View.VISIBLE);
                    }
                    keyboardButton.setImageResource(R.drawable.ic_call_dial_normal);
                } else {
                    showDialpad();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles taps on the keypad buttons, including the left and right keys. The button's label is
     * sent through sendDtmf, appended to dialedNumber and shown in place of the name.
     */
    public void onNumClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.number_0:
            case R.id.number_1:
            case R.id.number_2:
            case R.id.number_3:
            case R.id.number_4:
            case R.id.number_5:
            case R.id.number_6:
            case R.id.number_7:
            case R.id.number_8:
            case R.id.number_9:
            case R.id.number_left_btn:
            case R.id.number_right_btn:
                String num = ((Button) view).getText().toString();
                sendDtmf(num);
                dialedNumber.append(num);
                nameView.setText(dialedNumber.toString());
                if (hasContactName) {
                    numberView.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Behaves like the shrink button: with overlay permission the screen only goes to the back;
     * without it, the overlay permission flow is started.
     */
    @Override
    public void onBackPressed() {
        AnalyticsTracker.logEvent(this, "action_calling_back");
        boolean enable = PermissionUtils.isOverlayAllowed(this);
        if (!enable) {
            requestOverlayPermission(this);
            AnalyticsTracker.logEvent(this, "action_calling_back_pop");
        } else {
            finish();
        }
    }

    /**
     * Lets another component mark the call as ended, so the next finish() destroys the screen and
     * onPause shows no floating window.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeEndCallingEvent(ChangeEndCallingEvent event) {
        callEnded = true;
    }

    /**
     * A reading below the sensor's maximum range counts as near. For example, with a maximum of
     * 5.0, a reading of 0 acquires the screen-off lock and a reading of 5.0 releases it.
     * Exceptions are swallowed so sensor events never crash the call screen.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            float[] values = event.values;
            if (values != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                if (values[0] < proximityMaxRange) {
                    if (!proximityWakeLock.isHeld())
                        proximityWakeLock.acquire();
                } else {
                    if (proximityWakeLock.isHeld()) {
                        proximityWakeLock.setReferenceCounted(false);
                        proximityWakeLock.release();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Cleanup order matters: the recording event is posted before this instance leaves EventBus,
     * and the receiver and binder are dropped before the pending timer messages are cleared.
     */
    @Override
    protected void onDestroy() {
        if (rotateAnimatorSet != null) {
            rotateAnimatorSet.cancel();
        }
        // The checks read callEnded and recordingStopped, so they must run before those values go
        // out of scope with the activity.
        showRecordingDialogIfNeeded();
        logRecordingState();
        EventBus.getDefault().unregister(this);
        unregisterCallReceiver();
        unbindCallService();
        // Removing every message stops the self-rescheduling timer and any keyguard or wake-lock
        // work still queued.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                LinkLogger.log(TAG, " No need handle the exception, just dismiss it.");
            }
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (animationSet != null) {
            animationSet.cancel();
            animationSet.setAnimationListener(null);
            animationSet = null;
        }
        super.onDestroy();
    }
}
