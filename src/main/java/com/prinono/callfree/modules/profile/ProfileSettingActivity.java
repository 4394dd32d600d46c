/*
 * Shows profile settings as a ViewPager whose pages come from a ProfilePagerAdapter built on the
 * support fragment manager. A toolbar acts as the action bar, and its back arrow closes the
 * activity. The sliding tab strip is found but only hidden, never linked to the pager.
 */
package com.prinono.callfree.modules.profile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.prinono.callfree.modules.views.slidetab.SlidingTabLayout;
import com.textfun.text.free.call.R;

public class ProfileSettingActivity extends BaseActivity{

    private Toolbar toolbar;
    private BaseFragmentPagerAdapter settingAdapter;
    private ViewPager  viewPager;
    private SlidingTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_manager);
        viewPager =(ViewPager)findViewById(R.id.setting_viewpager);
        FragmentManager fragmentManage = getSupportFragmentManager();
        settingAdapter =new ProfilePagerAdapter(fragmentManage,this);
        viewPager.setAdapter(settingAdapter);
        // Must run after setContentView, otherwise findViewById cannot find the toolbar.
        setupActionBar();
        tabLayout= (SlidingTabLayout) findViewById(R.id.setting_indicator_tab);
        tabLayout.setVisibility(View.GONE);
    }

    private void setupActionBar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.slide_menu_text_fun_info));
        Drawable drawable = getResources().getDrawable(R.drawable.ic_nav_back);
        toolbar.setNavigationIcon(drawable);
        setSupportActionBar(toolbar);
        // Registered after setSupportActionBar because AppCompat installs its own navigation click
        // handling on the toolbar there. Setting it afterwards makes the back arrow call finish()
        // directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileSettingActivity.this.finish();
            }
        });
    }
}
