/*
 * Asks the user to bind a phone number. The screen shows the credit reward read from remote config
 * and logs analytics events on show and on system back. Tapping the number card starts
 * SplashActivity in binding mode and closes this screen. The in-layout back button just closes it.
 */
package com.prinono.callfree.modules.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.cardview.widget.CardView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalAppCompatActivity;
import app.config.RemoteConfigManager;
import app.util.AnalyticsTracker;
import com.prinono.callfree.modules.main.SplashActivity;
import com.textfun.text.free.call.R;

public class SetCallerIDActivity extends LocalAppCompatActivity implements View.OnClickListener {

    private CardView numberLoginLayout;

    private TextView descriptionView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_caller_id);
        AnalyticsTracker.logEvent(this, "action_new_login_bind_show");

        initViews();
    }

    private void initViews() {
        numberLoginLayout = (CardView) findViewById(R.id.number_login_layout);
        numberLoginLayout.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        descriptionView = (TextView) findViewById(R.id.login_des);
        // The amount is the remote config long "long_quick_login_bind_credit"; a value of 50
        // renders as "1.Get 50 credit" with the number in blue.
        String resource = String.valueOf(RemoteConfigManager.getInstance()
                .getRemoteConfig().getLong("long_quick_login_bind_credit"));
        descriptionView.setText(Html.fromHtml(
                "1.Get <font color=\"#0080ff\">" + resource + "</font> credit"));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.number_login_layout:
                // Splash is started before finish so that the binding flow replaces this screen.
                startSplashForBinding(this, "future_default");
                finish();
                break;


            case R.id.login_back:
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Only the system back key logs the close event; the layout's back button finishes without
        // logging it.
        AnalyticsTracker.logEvent(this, "action_new_login_bind_close");
        super.onBackPressed();
    }

    /**
     * Static so other screens can start binding too. SplashActivity receives type "bind_number"
     * and the given future tag.
     */
    public static void startSplashForBinding(Activity activity, String future) {
        Intent intent = new Intent();
        intent.setClass(activity, SplashActivity.class);
        intent.putExtra("type", "bind_number");
        intent.putExtra("future", future);
        activity.startActivity(intent);
    }
}
