/*
 * Builds the ringtone screen: a toolbar whose back arrow finishes the activity, and a two-page
 * ViewPager with a SlidingTabLayout attached to it. RingtonePagerAdapter decides which fragment
 * and which tab title each position gets, so the page count and both position checks must stay in
 * step.
 */
package com.prinono.callfree.modules.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.settings.ContentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;
import com.textfun.text.free.call.R;

/**
 * Ringtone screen (Profile tab): two pages, the call ringtone (RingtoneFragment2) and the message
 * sound (MessageRingtoneFragment).
 */
public class RingtoneActivity extends BaseActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ringtone_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.ringtone_viewpager);
        // The adapter is set before the tab layout is attached, so the pager already has its pages
        // when the tabs bind to it.
        viewPager.setAdapter(new RingtonePagerAdapter(getSupportFragmentManager(), this));

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.ringtone_indicator_tab);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary_color));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
    }

    private static class RingtonePagerAdapter extends ContentPagerAdapter {

        RingtonePagerAdapter(FragmentManager fm, Context context) {
            super(fm, context);
        }

        @Override
        public BaseFragment getItem(int position) {
            // RingtoneFragment2 defaults to the call ringtone type.
            return position == 0 ? new RingtoneFragment2() : new MessageRingtoneFragment();
        }

        @Override
        public int getCount() {
            // This must match the positions getItem and getPageTitle handle. Any position other
            // than 0 falls through to the message page.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // context is the field ContentPagerAdapter keeps from the constructor. Position 0 gets
            // the call tab title and 1 gets the message tab title.
            return context.getString(position == 0 ? R.string.ringtone_tab_call : R.string.ringtone_tab_message);
        }
    }
}
