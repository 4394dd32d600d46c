/*
 * Base pager adapter for settings screens that keeps a Context for subclasses and, when the pager
 * drops a page, runs extra teardown on that page after the standard removal.
 */
package com.prinono.callfree.modules.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.prinono.callfree.modules.BaseFragment;

public abstract class ContentPagerAdapter extends FragmentPagerAdapter {
    protected Context context;

    public ContentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // The page count is supplied by subclasses
    @Override
    public int getCount() {
        throw null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // A page that is a BaseFragment has its own onDestroy called directly, and a page that is
        // a plain View is also detached from the container.
        if( object instanceof BaseFragment ) {
            BaseFragment baseFragment = (BaseFragment)object;
            baseFragment.onDestroy();
        }

        if(object instanceof View) {
            View v = (View)object;
            container.removeView(v);
        }
    }

}
