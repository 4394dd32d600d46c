/*
 * Shows the FAQ on a toolbar screen. The toolbar's back arrow finishes the activity, and the
 * question list is a FaqActivityFragment placed in faq_container on first creation only.
 */
package com.prinono.callfree.modules.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

/**
 * FAQ screen (Profile tab): a toolbar over FaqActivityFragment's question list.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.faq);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow finishes the activity instead of navigating up, so the user
                // returns to whichever screen opened the FAQ.
                finish();
            }
        });

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.faq_container, new FaqActivityFragment())
                    .commit();
        }
    }
}
