/*
 * Stores a Context for subclasses and narrows getItem so that it returns the app's BaseFragment.
 */
package com.prinono.callfree.modules;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A FragmentPagerAdapter of the app's fragments; subclasses give the pages and their titles.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    protected Context context;

    public BaseFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Pages must be BaseFragments, so callers get their methods without a cast.
     */
    @Override
    public abstract BaseFragment getItem(int position);

    @Override
    public abstract int getCount();
}
