/*
 * Supplies a single-page pager: position 0 is a new ProfileSettingFragment titled with the
 * slide_menu_text_fun_info string, and any other position gets null for both the fragment and the
 * title.
 */
package com.prinono.callfree.modules.profile;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.BaseFragmentPagerAdapter;
import com.textfun.text.free.call.R;

public class ProfilePagerAdapter extends BaseFragmentPagerAdapter {
    public ProfilePagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public int getCount() {
        // Must match the cases below, because getItem and getPageTitle return null for every other
        // position.
        return 1;
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position) {
            case 0:
                return new ProfileSettingFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.slide_menu_text_fun_info);
            default:
                return null;
        }
    }
}
