package com.prinono.callfree.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.main.SplashActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

/**
 * The landing screen of a signed-out user. "Sign in with phone number" runs the phone sign-in
 * (SplashActivity, type "phone"), which opens the main screen when it succeeds; this screen then
 * closes.
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_PHONE_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        findViewById(R.id.welcome_sign_in).setOnClickListener(this);
        findViewById(R.id.welcome_privacy).setOnClickListener(this);
        findViewById(R.id.welcome_terms).setOnClickListener(this);
        AnalyticsTracker.logEvent(this, "welcome_show");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Signed in meanwhile (the verify screen opened the main screen): nothing left to do here.
        if (isSignedIn()) {
            finish();
        }
    }

    private boolean isSignedIn() {
        return SettingsStore.getInstance().getBoolean("pref_user_is_login", false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.welcome_sign_in) {
            AnalyticsTracker.logEvent(this, "welcome_click_sign_in");
            Intent intent = new Intent(this, SplashActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, REQUEST_PHONE_LOGIN);
        } else if (id == R.id.welcome_privacy) {
            StoreLauncher.openUrl(this, "https://docs.example/policy/privacy_policy.html");
        } else if (id == R.id.welcome_terms) {
            StoreLauncher.openUrl(this, "https://docs.example/useragreement/useragreement.html");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHONE_LOGIN && isSignedIn()) {
            finish();
        }
    }
}
