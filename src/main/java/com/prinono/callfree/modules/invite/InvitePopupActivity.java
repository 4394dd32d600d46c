/*
 * Shows a popup offering Google or Facebook invites and passes the choice to InviteActivity
 * through the "invite_type" extra. If the checked Facebook package is not installed, the popup
 * skips the choice and starts the Google invite at once. Every launch also finishes the popup, so
 * it never stays behind the invite flow.
 */
package com.prinono.callfree.modules.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.cysabex.localpreferences.widgets.LocalActivity;
import app.util.SystemUtil;
import com.textfun.text.free.call.R;

public class InvitePopupActivity  extends LocalActivity {

    private InvitePopupClickListener clickListener = new InvitePopupClickListener();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_invite_layout);

        findViewById(R.id.top_menu_popup_invite_google_layout).setOnClickListener(clickListener);
        findViewById(R.id.top_menu_popup_invite_facebook_layout).setOnClickListener(clickListener);
        findViewById(R.id.top_menu_app_invite_layout).setOnClickListener(clickListener);
        findViewById(R.id.top_menu_popup_invite_close).setOnClickListener(clickListener);
        // When the package is installed, the extra invite row is made visible. Otherwise
        // launchInviteActivity finishes this activity while it is still in onCreate.
        boolean fbInstalled = SystemUtil.isAppInstalled(this, "com.facebook.katana");
        if (fbInstalled) {
            findViewById(R.id.top_menu_app_invite_layout).setVisibility(View.VISIBLE);
        } else {
            launchInviteActivity("google");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private class InvitePopupClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Google, Facebook and close dismiss the popup. Any other clicked view, such as the
            // app invite row, leaves it open.
            boolean finish = true;

            switch (v.getId()) {
                case R.id.top_menu_popup_invite_google_layout:
                    launchInviteActivity("google");
                    break;
                case R.id.top_menu_popup_invite_facebook_layout:
                    launchInviteActivity("facebook");
                    break;
                case R.id.top_menu_popup_invite_close:
                    break;
                default:
                    finish = false;
                    break;
            }

            if (finish) {
                finish();
            }
        }
    }

    private void launchInviteActivity(String type) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // The target is named by explicit class within this package, so ACTION_MAIN only serves as
        // a label and does not pick the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(getPackageName(), InviteActivity.class.getName());
        // InviteActivity reads "facebook" as the Facebook flow and treats any other value as
        // Google.
        intent.putExtra("invite_type", type);
        startActivity(intent);

        finish();
    }
}
