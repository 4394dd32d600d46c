/*
 * Shows the app's about screen: a version label, rows that open the store, a social page or an
 * email with device info, user agreement and privacy policy links, and a share action in the
 * toolbar menu. onCreate wires the update, rate, social, email and version rows to the single
 * onClick switch and reads a stored update flag into hasNewVersion. onResume then uses that flag
 * to pick the version text and show or hide the tip. checkForUpdate also reads the flag, opening
 * the store when an update is flagged and otherwise showing a toast.
 */
package com.prinono.callfree.modules.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.util.DeviceUtil;
import app.util.SystemUtil;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.ToastUtils;
import com.textfun.text.free.call.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

  private Toolbar toolbar;
  private TextView versionText;
  private View updateButton;
  /**
   * Replaced in onCreate by the stored flag, which defaults to false when none is stored, before
   * onResume or checkForUpdate read it.
   */
  private boolean hasNewVersion = true;
  private RelativeLayout checkVersionLayout;
  private TextView newVersionText;
  private TextView newVersionTips;

  /**
   * Looks up this app's own package with no extra flags; if the lookup throws
   * NameNotFoundException it prints the trace and returns null.
   */
  private PackageInfo getAppPackageInfo() {
    PackageInfo packageInfo = null;
    PackageManager packageManager = this.getPackageManager();
    try {
      packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return packageInfo;
  }

  private void bindUpdateButton() {
    updateButton = findViewById(R.id.update);
    updateButton.setOnClickListener(this);
  }

  /**
   * Reached from the check_new_version row: with an update flagged it opens the store page for the
   * running package, otherwise it shows the about_upgrade_tip toast.
   */
  private void checkForUpdate() {
    if (hasNewVersion) {
      StoreLauncher.openStore(this, getPackageName());
    } else {
      ToastUtils.showToastMessage(getResources().getString(R.string.about_upgrade_tip));
    }

  }

  @Override
  public void onClick(View v) {
    // Dispatches by view id and ignores ids not listed. The update row opens the store for
    // getPackageName(), while the rate row always uses the fixed package name.
    switch (v.getId()) {
      case R.id.update:
        StoreLauncher.openStore(this, getPackageName());
        break;
      case R.id.rate_us_layout:
        StoreLauncher.openStore(this, "com.textfun.text.free.call");
        break;
      case R.id.like_us_on_facebook_layout:
        StoreLauncher.openFacebookPage(this);
        break;
      case R.id.email_us_layout:
        StoreLauncher.sendEmail(this, DeviceUtil.getDeviceInfo(this));
        break;
      case R.id.check_new_version:
        checkForUpdate();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_layout);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.about);
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_nav_back);
    // The back arrow only finishes the activity.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AboutActivity.this.finish();
      }
    });

    versionText = (TextView) findViewById(R.id.version);
    String versionName = getAppPackageInfo().versionName;

    // The label is a leading space, "V", the package versionName and a fixed suffix; for a
    // versionName of 2.1 it reads " V2.1-" followed by that suffix.
    versionText.setText(" V" + versionName + "-202401112227");
    bindUpdateButton();
    SystemUtil.isAppInstalled(this, "com.facebook.katana");

    TextView ownerDesTextView = (TextView) findViewById(R.id.owner_description);
    // The slogan plus a trailing space, an empty second string and the smiley drawable go to
    // CallUtils, which builds the styled text shown in the description.
    ownerDesTextView.setText(CallUtils.buildHtmlWithImage(getString(R.string.app_slogan) + " ", "", R.drawable.ic_smile_face, this));
    findViewById(R.id.rate_us_layout).setOnClickListener(this);
    findViewById(R.id.like_us_on_facebook_layout).setOnClickListener(this);
    findViewById(R.id.email_us_layout).setOnClickListener(this);
    checkVersionLayout = (RelativeLayout) findViewById(R.id.check_new_version);
    checkVersionLayout.setOnClickListener(this);
    newVersionText = (TextView) findViewById(R.id.new_version);
    newVersionTips = (TextView) findViewById(R.id.new_version_tips);
    // Must run before onResume, which reads hasNewVersion to choose the version text; the flag is
    // read only here, so a later change in SettingsStore appears only after the activity is
    // recreated.
    hasNewVersion = SettingsStore.getInstance().getBoolean("has_new_version_code", false);

    TextView textView = (TextView) findViewById(R.id.user_agreement);
    CharSequence text = textView.getText();
    SpannableString ss = new SpannableString(text);
    // The whole label is passed as both the full text and the target substring, so the entire
    // agreement text is underlined.
    CallUtils.underlineSubstring(ss, text.toString(), text.toString());
    textView.setText(ss);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StoreLauncher.openUrl(AboutActivity.this, "https://legal.example/useragreement/useragreement.html");
      }
    });

    TextView mPolicyTextview = (TextView) findViewById(R.id.about_privacy);
    CharSequence privacy = mPolicyTextview.getText();
    SpannableString spannableString = new SpannableString(privacy);
    // Same full-text underline as the agreement label.
    CallUtils.underlineSubstring(spannableString, privacy.toString(), privacy.toString());
    mPolicyTextview.setText(spannableString);
    mPolicyTextview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StoreLauncher.openUrl(AboutActivity.this, "https://legal.example/policy/privacy_policy.html");
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.about_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only menu_share is handled here: it shares a formatted text built with the fixed package
    // name and consumes the event, while other items go to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_share:
        StoreLauncher.shareText(AboutActivity.this, getResources().getString(R.string.action_share_text, "com.textfun.text.free.call"));
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Both branches keep the row clickable; only the tip visibility and the label differ, and
    // INVISIBLE rather than GONE keeps the tip's space in the layout.
    if(hasNewVersion) {
      checkVersionLayout.setClickable(true);
      newVersionTips.setVisibility(View.VISIBLE);
      newVersionText.setText(getResources().getString(R.string.about_activity_update_version));
    } else {
      checkVersionLayout.setClickable(true);
      newVersionTips.setVisibility(View.INVISIBLE);
      newVersionText.setText(getResources().getString(R.string.about_activity_version_best_new));
    }
  }
}
