/*
 * Hosts a call log fragment with no type, row or date limit, under a toolbar whose back icon
 * finishes the activity.
 */
package com.prinono.callfree.modules.dial;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

/**
 * The full call history: every call, without the dial tab's row and date limits.
 */
public class CallLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.call_log_all_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_nav_back));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and replacing it would discard its saved state.
        if (savedInstanceState == null) {
            // -1, -1 and 0 are the fragment's "all" values for call type, row limit and date
            // limit.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.call_log_container, new CallLogFragment(-1, -1, 0))
                    .commit();
        }
    }
}
