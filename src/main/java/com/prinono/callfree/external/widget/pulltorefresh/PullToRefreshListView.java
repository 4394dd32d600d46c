/*
 * Supplies the ListView that PullToRefreshBase wraps and tells the base when a pull may start.
 * That is only when the list has nothing to show, or when its first row is visible with its top
 * not scrolled above the list's top padding.
 */
package com.prinono.callfree.external.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView (with the id android.R.id.list).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        // With no adapter or no rows there is nothing to scroll, so a pull may always start.
        if (list.getAdapter() == null || list.getCount() == 0) {
            return true;
        }
        if (list.getFirstVisiblePosition() > 0) {
            return false;
        }
        View first = list.getChildAt(0);
        // No child laid out yet also counts as being at the start.
        return first == null || first.getTop() >= list.getPaddingTop();
    }
}
