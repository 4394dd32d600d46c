/*
 * Hosts the appearance settings pages in a ViewPager filled by AppearancePagerAdapter, with a
 * sliding tab strip bound to that pager and a toolbar whose back icon closes the screen. The first
 * page shown comes from the intent extra "target_page_index", which defaults to 0 when absent.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.settings.ContentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;
import com.textfun.text.free.call.R;

public class WallpaperActivity extends BaseActivity {
    private ContentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private SlidingTabLayout tabLayout;

    /**
     * Must run after setContentView because it looks up the toolbar in the inflated layout;
     * onCreate calls it last.
     */
    private void setupActionBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.profile_item_wallpaper);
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
        final ViewGroup setting_manager_container = (ViewGroup) findViewById(R.id.setting_manager_container);

        viewPager = (ViewPager) findViewById(R.id.setting_viewpager);
        FragmentManager fm = getSupportFragmentManager();
        // The adapter uses the activity's support FragmentManager to host the page fragments.
        pagerAdapter = new AppearancePagerAdapter(fm, this);

        viewPager.setAdapter(pagerAdapter);
        // ViewPager clamps an out-of-range index to the available pages.
        int extra = getIntent().getIntExtra("target_page_index", 0);
        viewPager.setCurrentItem(extra);

        tabLayout = (SlidingTabLayout) findViewById(R.id.setting_indicator_tab);
        tabLayout.setCustomTabView(R.layout.sliding_tab_indicator_theme, android.R.id.text1);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.primary_color));

        // With fewer than five pages the tabs are spread evenly across the strip; otherwise the
        // strip keeps its default layout.
        if (pagerAdapter.getCount() < 5) {
            tabLayout.setDistributeEvenly(true);
        }

        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (viewPager.getAdapter().getPageTitle(position).equals(getResources().getString(R.string.fragment_wallpaper_manager_title))) {
                } else if (viewPager.getAdapter().getPageTitle(position).equals(getResources().getString(R.string.fragment_color_manager_title))) {
                } else if (viewPager.getAdapter().getPageTitle(position).equals(getResources().getString(R.string.fragment_font_manager_title))) {
                } else if (viewPager.getAdapter().getPageTitle(position).equals(getResources().getString(R.string.fragment_font_size_manager_title))) {
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        setupActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes the activity, as the toolbar's navigation icon does. Other items
            // return false so they are not consumed here.
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
