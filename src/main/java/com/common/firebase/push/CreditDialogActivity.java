/*
 * Shows a credit-received dialog that can appear over the lock screen with the push's title and
 * message, then passes the credit amount to NotificationService as an add-credit intent once the
 * dialog is finally closed. The title and message replace the layout's own text only when they are
 * non-empty. Both the button and the back key simply call finish().
 */
package com.common.firebase.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalActivity;
import com.prinono.callfree.service.NotificationService;
import com.prinono.callfree.util.ServiceStarter;
import com.textfun.text.free.call.R;

public class CreditDialogActivity extends LocalActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The window feature and lock-screen flags are set before setContentView, because
    // requestWindowFeature must be called before content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_credit_dialog);
    Intent intent = getIntent();
    // A missing intent closes the dialog at once; onDestroy then also skips the hand-off, since it
    // needs the intent.
    if (intent != null) {
      String titile = intent.getStringExtra("push_credit_title");
      String content = intent.getStringExtra("push_credit_content");
      int action = intent.getIntExtra("after_action", -1);
      TextView titileTV = findViewById(R.id.get_credits_title);
      if (!TextUtils.isEmpty(titile)) {
        titileTV.setText(titile);
      }

      TextView messageTV = findViewById(R.id.get_credits_message);
      if (!TextUtils.isEmpty(content)) {
        messageTV.setText(content);
      }

      findViewById(R.id.get_credits_enjoy).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
    } else{
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // The credit hand-off runs on destroy, so it happens whether the dialog was closed with the
    // button or the back key; a destroy for a rotation, which shows the dialog again, hands off
    // nothing.
    Intent intent = getIntent();
    if (intent != null && isFinishing()) {
      double credit = readCredit(intent);
      int action = intent.getIntExtra("after_action", 0);
      // When the credit is absent, unreadable or 0, no credit intent is started.
      if (credit != 0) {
        Intent i = NotificationService.createAddCreditIntent(CreditDialogActivity.this, credit, action);
        // Started through ServiceStarter.startServiceSafely from the base context, labelled with
        // the tag string given here.
        ServiceStarter.startServiceSafely(getBaseContext(), i, "CreditDialogActivity - 133");
      }
    }
    super.onDestroy();
  }

  /**
   * The credit extra: a double, or the string a credit push carries (e.g. "0.5").
   */
  private static double readCredit(Intent intent) {
    // For example, a Double 2.0 returns 2.0 and " 1.25 " is trimmed and returns 1.25. Text such as
    // "abc", a missing key or any other extra type returns 0.
    Object value = intent.getExtras() != null ? intent.getExtras().get("push_credit_credit") : null;
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    if (value instanceof String) {
      try {
        return Double.parseDouble(((String) value).trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed here and finishes the dialog; every other key returns false without calling
    // the superclass.
    switch ( keyCode ) {
      case KeyEvent.KEYCODE_BACK:
        finish();
        return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
