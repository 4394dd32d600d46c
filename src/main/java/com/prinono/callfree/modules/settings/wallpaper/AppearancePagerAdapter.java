/*
 * Supplies the three pages of an appearance settings pager: positions 0, 1 and 2 map to color,
 * font and font-size settings fragments, and to matching title strings read through the context
 * kept by the parent adapter. getItem and getPageTitle must keep the same position order, or tabs
 * and pages stop matching.
 */
package com.prinono.callfree.modules.settings.wallpaper;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.settings.ContentPagerAdapter;
import com.textfun.text.free.call.R;

import java.util.Locale;

public class AppearancePagerAdapter  extends ContentPagerAdapter {

    public AppearancePagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, context);
    }

    @Override
    public BaseFragment getItem(int position) {
        switch (position) {
            case 0:
                return new ColorSettingFragment();
            case 1:
                return new FontSettingFragment();
            case 2:
                return new FontSizeSettingFragment();
        }
        // Positions outside 0 to 2 get null; getCount returning 3 keeps the pager from asking for
        // them.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale.getDefault();

        switch (position) {
            case 0:
                return context.getResources().getString(R.string.fragment_color_manager_title);
            case 1:
                return context.getResources().getString(R.string.fragment_font_manager_title);
            case 2:
                return context.getResources().getString(R.string.fragment_font_size_manager_title);
        }
        return null;
    }
}
