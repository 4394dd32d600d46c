/*
 * Hosts the emoji settings screen. onCreate inflates the shared settings layout and attaches an
 * EmojiPagerAdapter to its ViewPager, then installs the toolbar as the action bar. The sliding tab
 * strip from that layout is hidden, and the adapter supplies a single page. Both the toolbar's
 * navigation icon and the home menu item close the activity.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;
import com.textfun.text.free.call.R;

public class EmojiManagerActivity extends BaseActivity {
    private BaseFragmentPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private SlidingTabLayout tabLayout;
    private Toolbar toolbar;

    private void setupActionBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.slide_menu_emoji);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_manager);

        viewPager = (ViewPager) findViewById(R.id.setting_viewpager);
        // The activity is passed as the adapter's context, which the adapter uses to resolve page
        // titles from string resources.
        pagerAdapter = new EmojiPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);

        setupActionBar();

        tabLayout = (SlidingTabLayout)findViewById(R.id.setting_indicator_tab);
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Returning false for any other item lets default menu
        // handling continue.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }
}
