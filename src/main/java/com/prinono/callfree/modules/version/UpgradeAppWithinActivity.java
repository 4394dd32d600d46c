/*
 * Shows an upgrade offer built from the NewVersionInfo in the "upgrade_info" extra, and closes at
 * once when that extra is missing. When shown, it clears the is_show_update_dialog setting and
 * logs an analytics event. Both buttons close the screen; upgrade first logs a click and opens
 * this app's own store page.
 */
package com.prinono.callfree.modules.version;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalAppCompatActivity;
import com.prinono.callfree.modules.entity.NewVersionInfo;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

/**
 * Offers the newer store version ("upgrade_info" extra, a NewVersionInfo): its name and what is
 * new, with upgrade (the store page) and later. It is offered once per store version.
 */
public class UpgradeAppWithinActivity extends LocalAppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra nothing is shown or recorded, so the setting keeps its value.
        NewVersionInfo info = getIntent() != null ? (NewVersionInfo) getIntent().getParcelableExtra("upgrade_info") : null;
        if (info == null) {
            finish();
            return;
        }
        setContentView(R.layout.upgrade_app_within_activity);
        // Shown now, so createUpgradeIntent offers this version no more.
        SettingsStore.getInstance().putBoolean("is_show_update_dialog", false);
        TextView title = (TextView) findViewById(R.id.upgrade_title);
        TextView whatsNew = (TextView) findViewById(R.id.upgrade_whats_new);
        // A missing version name is passed to the title format as an empty string.
        title.setText(getString(R.string.upgrade_new_version_title,
                TextUtils.isEmpty(info.getVersionName()) ? "" : info.getVersionName()));
        whatsNew.setText(info.getWhatsNew());
        findViewById(R.id.upgrade_now).setOnClickListener(this);
        findViewById(R.id.upgrade_later).setOnClickListener(this);
        AnalyticsTracker.logEvent(this, "upgrade_within_show");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upgrade_now) {
            AnalyticsTracker.logEvent(this, "upgrade_within_click");
            StoreLauncher.openStore(this, getPackageName());
        }
        // Reached by both buttons, so upgrade closes the screen too, after starting the store.
        finish();
    }
}
