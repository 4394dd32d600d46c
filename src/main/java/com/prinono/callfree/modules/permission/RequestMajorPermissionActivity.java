/*
 * Shows a checklist of the permission groups the app still lacks: phone, contacts, microphone and
 * drawing over other apps. A row is hidden as soon as its group is already granted. When nothing
 * is missing, the screen returns RESULT_OK and closes before the user sees it. Otherwise, tapping
 * the start button logs an analytics event and then logs whether the major permission set is held.
 * The screen closes with RESULT_OK whatever the outcome, so the calling screen cannot tell from
 * the result code whether permissions were granted.
 */
package com.prinono.callfree.modules.permission;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.util.AnalyticsTracker;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

public class RequestMajorPermissionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_major_perm_activity);
        View phone_layout = findViewById(R.id.phone_layout);
        View microphone_layout = findViewById(R.id.microphone_layout);
        View contact_layout = findViewById(R.id.contact_layout);
        View float_layout = findViewById(R.id.float_layout);

        if (PermissionUtils.hasPermissions(this, ContactPermissions.PHONE_PERMISSIONS)) {
            phone_layout.setVisibility(View.GONE);
        }
        if (PermissionUtils.hasPermissions(this, ContactPermissions.CONTACTS_PERMISSIONS)) {
            contact_layout.setVisibility(View.GONE);
        }
        if (PermissionUtils.hasPermissions(this, "android.permission.RECORD_AUDIO")) {
            microphone_layout.setVisibility(View.GONE);
        }
        // Overlay permission can only be queried from API 23 (M), where Settings.canDrawOverlays
        // exists. On older versions the row is always hidden, because the check cannot be made
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this))
                float_layout.setVisibility(View.GONE);
        } else {
            float_layout.setVisibility(View.GONE);
        }
        TextView mTitleTv = (TextView) findViewById(R.id.perm_title_tv);
        mTitleTv.setText(getResources().getString(R.string.permission_title));

        // finish() here does not stop onCreate, so the click listener below is still wired. The
        // activity simply closes once creation completes.
        if (!PermissionUtils.isAnyPermissionMissing(this)) {
            setResult(RESULT_OK);
            finish();
        }

        findViewById(R.id.get_start_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(RequestMajorPermissionActivity.this, "click_get_start");
                reportPermissionAndFinish();
            }
        });
    }

    /**
     * Both branches end in the same RESULT_OK finish. Only the analytics event name records
     * whether MAJOR_PERMISSIONS were held at the moment of the tap.
     */
    private void reportPermissionAndFinish() {
        if (PermissionUtils.hasPermissions(this, ContactPermissions.MAJOR_PERMISSIONS)) {
            AnalyticsTracker.logEvent(RequestMajorPermissionActivity.this, "request_major_perm_yes");
            finishWithResult();
        } else {
            AnalyticsTracker.logEvent(RequestMajorPermissionActivity.this, "request_major_perm_no");
            finishWithResult();
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

}
