/*
 * Feeds a PinnedListView. The rows are the subclass's items, or the filter's result list while a
 * filter text is active. Section lookups go to the SectionIndexer set with setSectionIndexer; with
 * none set they answer no sections and -1. The list view calls getPinnedHeaderState and
 * configurePinnedHeader to draw the floating title, and onScroll hands the first visible row back
 * to the view so the header follows scrolling. While filtered rows are shown, inline titles and
 * the pinned header are switched off, because the indexer's positions are not remapped to the
 * filtered rows. Row views call bindSectionHeader to set their inline titles and dividers.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter of the pinned-header lists: sections come from a {@link SectionIndexer}, the
 * pinned header shows the title of the topmost section, and {@link #getFilter()} narrows the rows
 * with {@link #matches}. Subclasses give the rows ({@link #getItems()}), the section titles and
 * the filter test.
 */
public abstract class SearchablePinnedHeaderAdapter<T> extends BaseAdapter
        implements SectionIndexer, AbsListView.OnScrollListener, PinnedListView.PinnedHeaderAdapter, Filterable {

    /**
     * Null until setSectionIndexer is called; every section method then falls back to reporting no
     * sections.
     */
    private SectionIndexer sectionIndexer;
    private int pinnedHeaderBackgroundColor;
    private int pinnedHeaderTextColor;
    /**
     * Stays false until a color setter runs, so configurePinnedHeader leaves the header's own
     * colors alone until then. Once only one setter has run, the other color is still applied,
     * with its default value 0.
     */
    private boolean headerColorsSet;
    /** Rows left by the filter, or null when not filtering. */
    private List<T> filteredItems;

    /** Title of the section with the given index. */
    public abstract CharSequence getSectionName(int sectionIndex);

    /** All rows, unfiltered. */
    public abstract ArrayList<T> getItems();

    /** Whether item passes the filter text. */
    public abstract boolean matches(T item, CharSequence constraint);

    /**
     * Also drops any filter result, so rows fall back to getItems().
     */
    public void setSectionIndexer(SectionIndexer indexer) {
        this.sectionIndexer = indexer;
        filteredItems = null;
    }

    public void setPinnedHeaderBackgroundColor(int color) {
        pinnedHeaderBackgroundColor = color;
        headerColorsSet = true;
    }

    public void setPinnedHeaderTextColor(int color) {
        pinnedHeaderTextColor = color;
        headerColorsSet = true;
    }

    public void setHeaderColor(int color) {
        setPinnedHeaderBackgroundColor(color);
    }

    public void setHeaderTextColor(int color) {
        setPinnedHeaderTextColor(color);
    }

    /**
     * The one source of rows for counting and item lookups: the filter result when present,
     * otherwise the full list. If the subclass returns null, getCount and getItem treat it as
     * empty.
     */
    private List<T> rows() {
        return filteredItems != null ? filteredItems : getItems();
    }

    @Override
    public int getCount() {
        List<T> rows = rows();
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
        List<T> rows = rows();
        // An out-of-range position, e.g. 5 in a 3-row list, gives null instead of throwing.
        if (rows == null || position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever filtering or new data moves rows.
        return position;
    }

    // SectionIndexer

    @Override
    public Object[] getSections() {
        return sectionIndexer == null ? new Object[0] : sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return sectionIndexer == null ? -1 : sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer == null ? -1 : sectionIndexer.getSectionForPosition(position);
    }

    /**
     * A row starts a section when its section's first position is the row itself. With sections
     * starting at 0 and 4, row 4 is a start and row 5 is not. A -1 section (no indexer) never
     * counts.
     */
    private boolean isSectionStart(int position) {
        int section = getSectionForPosition(position);
        return section >= 0 && getPositionForSection(section) == position;
    }

    /**
     * Shows the section title in headerView on the first row of each section and hides it on
     * the others (INVISIBLE, so the row keeps its side column); dividerView, if given, is hidden
     * on the last row of a section.
     */
    public void bindSectionHeader(TextView headerView, View dividerView, int position) {
        if (headerView != null) {
            if (sectionIndexer != null && filteredItems == null && isSectionStart(position)) {
                headerView.setText(getSectionName(getSectionForPosition(position)));
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.INVISIBLE);
            }
        }
        if (dividerView != null) {
            // The last row of the list, or a row followed by a section start, counts as last in
            // its section. With a section starting at 4, row 3 loses its divider.
            boolean lastInSection = position + 1 >= getCount()
                    || (sectionIndexer != null && isSectionStart(position + 1));
            dividerView.setVisibility(lastInSection ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // PinnedHeaderAdapter

    @Override
    public int getPinnedHeaderState(int position) {
        // No pinned header without sections, while filtering, or for a position outside the rows.
        if (sectionIndexer == null || filteredItems != null || getCount() == 0 || position < 0
                || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // When the next row starts a new section, the current title is reported as pushed up, so
        // it can slide out as the next title arrives.
        if (position + 1 < getCount() && isSectionStart(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Only a TextView header gets a title and colors; any other view is left unchanged.
        TextView textView = header instanceof TextView ? (TextView) header : null;
        if (textView == null) {
            return;
        }
        textView.setText(getSectionName(getSectionForPosition(position)));
        if (headerColorsSet) {
            int bg = pinnedHeaderBackgroundColor;
            int text = pinnedHeaderTextColor;
            // Below full opacity the alpha byte of both colors is scaled by alpha/255 and the RGB
            // bits are kept. For example, an opaque color at alpha 128 gets alpha 255*128/255 =
            // 128, i.e. 0x80.
            if (alpha < 255) {
                bg = (bg & 0x00FFFFFF) | ((((bg >>> 24) * alpha) / 255) << 24);
                text = (text & 0x00FFFFFF) | ((((text >>> 24) * alpha) / 255) << 24);
            }
            textView.setBackgroundColor(bg);
            textView.setTextColor(text);
        }
    }

    // OnScrollListener

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedListView has a pinned header to update; other list views are ignored.
        if (view instanceof PinnedListView) {
            ((PinnedListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Filterable

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<T> all = getItems();
                // An empty or null constraint yields null values, which publishResults stores to
                // end filtering and show all rows again.
                if (constraint == null || constraint.length() == 0 || all == null) {
                    results.values = null;
                    results.count = all == null ? 0 : all.size();
                    return results;
                }
                List<T> matched = new ArrayList<>();
                // Iterates a copy, because performFiltering runs on a worker thread while the
                // subclass's list may still be used on the main thread.
                for (T item : new ArrayList<>(all)) {
                    if (matches(item, constraint)) {
                        matched.add(item);
                    }
                }
                results.values = matched;
                results.count = matched.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread. Storing null here ends filtering, and the notify makes
                // the list read rows() again.
                filteredItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
