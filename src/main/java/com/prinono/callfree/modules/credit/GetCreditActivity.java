/*
 * Shows the current user's balance and sends four buttons to the buy, invite, enter-code and
 * history screens. An analytics event is logged for each of them except history and back. The
 * balance is read in onResume, so it is redrawn every time the screen comes back into view, for
 * example after a purchase.
 */
package com.prinono.callfree.modules.credit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.billing.IapActivity;
import com.prinono.callfree.modules.invite.EnterInviteCodeActivity;
import com.prinono.callfree.modules.invite.InviteFriendsActivity;
import com.prinono.callfree.modules.number.RechargeRecordActivity;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

/**
 * Ways to get credit: the balance, then buy credit, invite friends, enter an invite code and the
 * credit history.
 */
public class GetCreditActivity extends BaseActivity implements View.OnClickListener {

    private TextView balanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_credit_activity);
        balanceView = (TextView) findViewById(R.id.get_credit_balance);
        findViewById(R.id.get_credit_back).setOnClickListener(this);
        findViewById(R.id.get_credit_buy).setOnClickListener(this);
        findViewById(R.id.get_credit_invite).setOnClickListener(this);
        findViewById(R.id.get_credit_enter_code).setOnClickListener(this);
        findViewById(R.id.get_credit_history).setOnClickListener(this);
        // This event is logged once per creation, not on every resume.
        AnalyticsTracker.logEvent(this, "get_credit_show");
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUser user = CommonUser.getCurrentUser();
        // With no signed-in user the balance shows 0. A negative balance is clamped, so -1.5 shows
        // as 0.0.
        double dollars = user != null ? Math.max(0.0, user.getDollars()) : 0.0;
        balanceView.setText(getString(R.string.get_credit_balance,
                CallUtils.formatCentsPrecise(this, dollars, true)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_credit_back) {
            finish();
        } else if (id == R.id.get_credit_buy) {
            AnalyticsTracker.logEvent(this, "get_credit_buy");
            startActivity(new Intent(this, IapActivity.class));
        } else if (id == R.id.get_credit_invite) {
            AnalyticsTracker.logEvent(this, "get_credit_invite");
            startActivity(new Intent(this, InviteFriendsActivity.class));
        } else if (id == R.id.get_credit_enter_code) {
            AnalyticsTracker.logEvent(this, "get_credit_enter_code");
            startActivity(new Intent(this, EnterInviteCodeActivity.class));
        } else if (id == R.id.get_credit_history) {
            startActivity(new Intent(this, RechargeRecordActivity.class));
        }
    }
}
