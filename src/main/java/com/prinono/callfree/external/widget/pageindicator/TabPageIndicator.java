/*
 * Builds one TextView tab per ViewPager page inside a horizontal scroll view and keeps the
 * selection in step with the pager in both directions. setViewPager registers this view as a
 * page-change listener and calls notifyDataSetChanged, which rebuilds the tabs. Page selections
 * then call setCurrentItem, which restyles the tabs, scrolls the chosen tab towards the centre and
 * redraws the bar. A tab click moves the pager, and a click on the tab that is already current is
 * reported as a reselect. The style setters store a value and re-apply it to the existing tabs
 * through applyTabStyles.
 */
package com.prinono.callfree.external.widget.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs for a ViewPager, one per page, showing the page title and, when the adapter is a
 * {@link PageIconProvider}, its icon. The current tab is marked by a bar in the indicator colour,
 * or, with setUseIconIndicator(true), by tinting its icon in that colour.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * Holds the tab TextViews; each child's index equals its page position and the tag stored on
     * it.
     */
    private final LinearLayout tabLayout;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private OnTabReselectedListener reselectedListener;
    /**
     * Index of the highlighted tab, used for text colour, tint and the bar. getChildAt returns
     * null for an index outside the tabs, so drawing and scrolling then do nothing.
     */
    private int selectedIndex;
    private int indicatorColor = 0xFF1E88E5;
    private int tabTitleColor = 0xFF757575;
    private float tabTitleSizeSp = 14;
    private boolean useIconIndicator;
    /**
     * Bar thickness is 3 dp converted to pixels once, for example 9 px at density 3.
     */
    private final int indicatorHeight;

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            // Read before the pager moves, so a tap on the tab that was already current can be
            // told apart from a change.
            int old = viewPager != null ? viewPager.getCurrentItem() : selectedIndex;
            if (viewPager != null) {
                viewPager.setCurrentItem(index);
            }
            // Needed when no pager is attached. When one is, onPageSelected may call it again,
            // which only repeats the same styling and scroll.
            setCurrentItem(index);
            if (old == index && reselectedListener != null) {
                reselectedListener.onTabReselected(index);
            }
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // ScrollView skips onDraw by default; this turns it back on so the indicator bar gets
        // painted.
        setWillNotDraw(false);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        // The adapter is required because the tabs are built from its page count and titles.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        reselectedListener = listener;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        applyTabStyles();
        // The bar is painted in onDraw, so a redraw is needed on top of the restyle.
        invalidate();
    }

    public void setTabTitleColor(int color) {
        tabTitleColor = color;
        applyTabStyles();
    }

    /** Size in sp. */
    public void setTabTitleSize(int sizeSp) {
        tabTitleSizeSp = sizeSp;
        applyTabStyles();
    }

    public void setUseIconIndicator(boolean useIconIndicator) {
        this.useIconIndicator = useIconIndicator;
        applyTabStyles();
        invalidate();
    }

    /**
     * Rebuilds the tabs from the adapter (after its pages, titles or icons changed).
     */
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        if (viewPager == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            Drawable icon = null;
            // Icons come only from a PageIconProvider adapter. A drawable from getPageIcon wins;
            // otherwise a non-zero resource ID is loaded.
            if (adapter instanceof PageIconProvider) {
                PageIconProvider provider = (PageIconProvider) adapter;
                icon = provider.getPageIcon(i);
                if (icon == null) {
                    int res = provider.getIconResId(i);
                    if (res != 0) {
                        icon = getResources().getDrawable(res);
                    }
                }
            }
            addTab(i, title, icon);
        }
        // Clamps the stored selection when pages were removed: going from 5 pages to 3 turns index
        // 4 into 2, and no pages gives 0.
        if (selectedIndex >= count) {
            selectedIndex = Math.max(0, count - 1);
        }
        setCurrentItem(viewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * Re-applies colours and sizes to the tabs already shown.
     */
    public void refreshTabs() {
        applyTabStyles();
        invalidate();
    }

    private void addTab(int index, CharSequence title, Drawable icon) {
        TextView tab = new TextView(getContext());
        tab.setTag(index);
        tab.setFocusable(true);
        tab.setOnClickListener(tabClickListener);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        tab.setPadding(pad, 0, pad, 0);
        tab.setText(title);
        if (icon != null) {
            // Each tab gets its own mutated drawable, so the colour filter and alpha set in
            // applyTabStyles don't spread to other users of the same drawable state.
            Drawable copy = icon.getConstantState() != null ? icon.getConstantState().newDrawable().mutate() : icon.mutate();
            tab.setCompoundDrawablesWithIntrinsicBounds(null, copy, null, null);
        }
        // Width 0 with weight 1 shares the stretched row equally among the tabs.
        tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void applyTabStyles() {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == selectedIndex;
            tab.setSelected(selected);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTitleSizeSp);
            tab.setTextColor(selected ? indicatorColor : tabTitleColor);
            // Index 1 of the compound drawables is the top drawable set in addTab.
            Drawable icon = tab.getCompoundDrawables()[1];
            if (icon != null) {
                // In icon mode the selected icon is tinted with the indicator colour and the
                // others are dimmed to alpha 140 of 255. In bar mode every icon stays untinted and
                // opaque.
                if (useIconIndicator && selected) {
                    icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
                icon.setAlpha(selected || !useIconIndicator ? 255 : 140);
            }
        }
    }

    public void setCurrentItem(int item) {
        selectedIndex = item;
        applyTabStyles();
        View tab = tabLayout.getChildAt(item);
        if (tab != null) {
            // Centres the tab: a tab at left 500 and width 100 in a view 400 wide gives 500 - 150
            // = 350. Early tabs give negative values, which are clamped to 0.
            int scrollTo = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
            smoothScrollTo(Math.max(0, scrollTo), 0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (useIconIndicator) {
            return;
        }
        View tab = tabLayout.getChildAt(selectedIndex);
        if (tab == null) {
            return;
        }
        indicatorPaint.setColor(indicatorColor);
        int bottom = getHeight();
        // Tab coordinates are in content space, which matches the canvas the scroll view hands to
        // onDraw, so the bar follows the selected tab while scrolled.
        canvas.drawRect(tab.getLeft(), bottom - indicatorHeight, tab.getRight(), bottom, indicatorPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Pager-driven changes update the tabs before the outside listener hears of them.
        setCurrentItem(position);
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }
}
