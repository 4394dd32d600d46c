/*
 * Hosts HelpPreferenceFragment under a toolbar titled help_us whose back arrow finishes the
 * activity. The fragment is added through the platform android.app FragmentManager, not the
 * androidx one, and replaces whatever sits in R.id.content.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

public class HelpUsActivity extends BaseActivity {

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help_us_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.help_us);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpUsActivity.this.finish();
            }
        });
        // A new fragment is created and committed on each onCreate, and replace swaps out any
        // fragment already in the container.
        HelpPreferenceFragment helpFragment = new HelpPreferenceFragment();
        // Display the fragment as the main content.
        android.app.FragmentManager manager=getFragmentManager();
        manager.beginTransaction().replace(R.id.content, helpFragment).commit();
    }
}
