/*
 * Screen shown after a call with the number, the matched contact's name and photo, whether the
 * call ended or was missed, and the last call's duration and time from the call log. onCreate
 * reads the intent extras, binds views, fills them and wires clicks in that order, because
 * populateViews needs both the number and the bound views. The list, dial and SMS buttons store a
 * page index in preferences, bring MainActivity forward or start it with a target tab, then
 * finish; the app name opens MainActivity without a target and keeps this screen open.
 */
package com.prinono.callfree.modules.calling;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalAppCompatActivity;
import com.prinono.callfree.CallFreeApplication;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.main.MainActivity;
import com.prinono.callfree.modules.views.CircleImageView;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;

import app.util.AnalyticsTracker;
import app.calls.CallLogHelper;

import java.util.List;

public class CallResultActivity extends LocalAppCompatActivity implements View.OnClickListener {

    /**
     * 1 means a missed call; any other value, including the default 0, shows the call-ended text.
     */
    int callType;
    String phoneNumber;

    TextView appNameText;
    TextView nameText;
    TextView phoneCodeText;
    TextView typeText;
    TextView callTimeText;
    TextView endTimeText;
    ImageView closeButton;
    CircleImageView avatarView;

    ImageView listButton;
    ImageView phoneButton;
    ImageView smsButton;

    /**
     * Must run after setContentView, or every findViewById returns null.
     */
    void bindViews() {
        appNameText = (TextView) findViewById(R.id.tv_app_name);
        nameText = (TextView) findViewById(R.id.tv_result_name);
        phoneCodeText = (TextView) findViewById(R.id.tv_result_phone_code);
        typeText = (TextView) findViewById(R.id.tv_type);
        callTimeText = (TextView) findViewById(R.id.tv_result_call_time);
        endTimeText = (TextView) findViewById(R.id.tv_result_call_end_time);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        avatarView = (CircleImageView) findViewById(R.id.civ_avatar);
        listButton = (ImageView) findViewById(R.id.img_result_list);
        phoneButton = (ImageView) findViewById(R.id.img_result_phone);
        smsButton = (ImageView) findViewById(R.id.img_result_sms);

    }

    void populateViews() {

        phoneCodeText.setText(phoneNumber);

        typeText.setText(callType != 1 ? getResources().getString(R.string.call_end) : getResources().getString(R.string.miss_call));
        updateCallTimes();

        // The photo is only set when a bitmap is found; otherwise the layout's default image
        // stays.
        ContactData lookupData = ContactUtils.lookupContactByNumber(this, phoneNumber);
        nameText.setText(lookupData.getName());

        Bitmap bitmap = ContactUtils.getContactPhoto(this, lookupData);
        if (bitmap != null) {
            avatarView.setImageBitmap(bitmap);

        }
    }

    public void updateCallTimes() {
        long duration = CallLogHelper.getLastCallDuration(phoneNumber, this);
        String llongTimeStr = CallLogHelper.formatCallTime(phoneNumber, this);
        endTimeText.setText(llongTimeStr);
        // Duration is in seconds and split into minutes and seconds, e.g. 125 gives 02:05 and 3725
        // gives 62:05, since hours are not split out.
        String formattedTime = String.format("%02d:%02d", duration / 60, duration % 60);
        callTimeText.setText(formattedTime);
    }

    void readIntentExtras() {

        Intent intent = getIntent();
        if (intent == null) {
            callType = 0;
            phoneNumber = "";
        }
        // number is null when the "number" extra is missing, and callType is 0 when "type" is
        // missing.
        callType = intent.getIntExtra("type", 0);
        phoneNumber = intent.getStringExtra("number");
        intent.getLongExtra("duration", 0L);
    }

    void setClickListeners() {

        closeButton.setOnClickListener(this);
        listButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        appNameText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_result_list:
                AnalyticsTracker.logEvent(this, "click_call_result_contact");
                // The stored page index and the target passed to openMainPage use different
                // numbering: list stores 0 and targets 2, dial stores 2 and targets 0, SMS stores
                // 1 and targets 1. commit writes before finish runs.
                SettingsStore.getInstance().getDefaultPrefs().edit().putInt("current_page", 0).commit();
                openMainPage(2);
                finish();
                break;
            case R.id.img_result_phone:
                AnalyticsTracker.logEvent(this, "click_call_result_dial");
                SettingsStore.getInstance().getDefaultPrefs().edit().putInt("current_page", 2).commit();

                openMainPage(0);
                finish();
                break;
            case R.id.img_result_sms:
                AnalyticsTracker.logEvent(this, "click_call_result_sms");
                SettingsStore.getInstance().getDefaultPrefs().edit().putInt("current_page", 1).commit();
                openMainPage(1);
                finish();
                break;

            case R.id.tv_app_name:
                AnalyticsTracker.logEvent(this, "click_call_result_app_name");
                // -1 means no target: a running MainActivity task is only brought forward, no
                // ShowTargetFragEvent is posted, and this screen is not finished.
                openMainPage(-1);

                break;

            case R.id.iv_close:
                AnalyticsTracker.logEvent(this, "click_call_result_close");
                finish();
                break;
            default:
                break;
        }
    }

    private void openMainPage(int intoCell) {

        // Scans running tasks for one whose base activity is this package's MainActivity, matched
        // as a substring of the short component string.
        ActivityManager am = (ActivityManager) CallFreeApplication.getInstance().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        boolean alreadyInForeground = false;

        for (int i = 0; i < taskInfo.size(); i++) {
            String baseActivityName = taskInfo.get(i).baseActivity.toShortString();
            if (baseActivityName.indexOf(CallFreeApplication.getInstance().getPackageName() + "/" + MainActivity.class.getName()) > -1) {
                // Every matching task is moved to front and posts its own ShowTargetFragEvent; the
                // loop does not stop at the first match.
                am.moveTaskToFront(taskInfo.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                if (intoCell != -1) {
                    EventBus.getDefault().post(new ShowTargetFragEvent(intoCell, phoneNumber));
                }
                alreadyInForeground = true;
            }
        }
        // With no matching task, MainActivity starts in a new task, clearing activities above an
        // existing instance, and gets the target and number as extras instead of an event.
        if (!alreadyInForeground) {
            Intent intent = new Intent(CallFreeApplication.getInstance(), MainActivity.class);
            intent.putExtra("target", intoCell);
            intent.putExtra("number", phoneNumber);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CallFreeApplication.getInstance().startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must come before setContentView; here it also precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calling_result_activity);

        readIntentExtras();
        bindViews();
        populateViews();
        setClickListeners();
        AnalyticsTracker.logEvent(this, "action_call_result_display");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
