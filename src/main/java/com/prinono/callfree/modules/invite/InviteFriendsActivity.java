/*
 * Shows the user's own invite code and the invite bonus, and lets the user copy or share the code
 * or open EnterInviteCodeActivity to redeem someone else's. onCreate reads the current user and
 * the bonus before setupViews, which formats the bonus into three labels. The redeem screen is
 * started with request code 101 and the bonus as an extra. When it returns RESULT_OK with
 * show_share_invite_code, onActivityResult opens the share flow.
 */
package com.prinono.callfree.modules.invite;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read once in onCreate and possibly null, in which case the code label stays empty and
     * copying does nothing.
     */
    private CommonUser currentUser;

    private TextView inviteDetailText;
    private TextView inviteCodeText;
    private TextView shareCodeText;

    private double inviteBonus;

    /**
     * Copies the code as plain text to the clipboard; a missing user or an empty code returns
     * silently, with no toast.
     */
    private void copyInviteCode() {
        if (currentUser == null) {
            return;
        }
        String code = currentUser.getInviteCode();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        ClipData clip = ClipData.newPlainText("text", code);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        ToastHelper.makeText(this, getString(R.string.invite_copy_invite_code_success), Toast.LENGTH_SHORT).show();
    }

    private void setupViews() {
        findViewById(R.id.invite_friends_btn).setOnClickListener(this);
        findViewById(R.id.copy_invite_code).setOnClickListener(this);

        inviteDetailText = findViewById(R.id.invite_friends_detail);
        inviteCodeText = findViewById(R.id.invite_friends_code);
        String amount = CallUtils.formatCentsPrecise(this, inviteBonus, false);
        shareCodeText = findViewById(R.id.shard_invite_friends_code);
        // The share button shows the bonus with a leading plus, the "+" followed by the formatted
        // amount.
        String string = "+" + amount;
        shareCodeText.setText(getResources().getString(R.string.share_invite_friends_code_btn, string));
        shareCodeText.setOnClickListener(this);

        inviteDetailText.setText(getString(R.string.invite_friends_detail_tip, amount));
        if  (currentUser != null) {
            inviteCodeText.setText(currentUser.getInviteCode());
        }
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.invite_friends_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles the result of the redeem screen, which onClick starts with request code 101; both
     * places must use the same number.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user is redirected here from the enter invite code screen then check for
        // the extra in the returned intent.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if(data != null) {
                    boolean shouldShowShareInviteCode = data.getBooleanExtra("show_share_invite_code", false);
                    if(shouldShowShareInviteCode) {
                        CallUtils.shareInviteCode(this);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_invite_code:
                copyInviteCode();
                break;
            case R.id.invite_friends_btn:
                Intent intent = new Intent();
                intent.setClass(InviteFriendsActivity.this, EnterInviteCodeActivity.class);
                intent.putExtra("invite_friend_bonus", inviteBonus);
                // Request code 101 ties this launch to onActivityResult. EnterInviteCodeActivity
                // uses the bonus extra for its hint, its credit parameter and its signature.
                CallIntents.startActivitySafely(this, intent, 101, null);
                break;
            case R.id.shard_invite_friends_code:
                CallUtils.shareInviteCode(this);
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends_layout);
        setupToolbar();
        currentUser = CommonUser.getCurrentUser();
        // Fetched before setupViews, which formats it into the labels.
        inviteBonus = CallUtils.getInviteFriendsBonus();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
