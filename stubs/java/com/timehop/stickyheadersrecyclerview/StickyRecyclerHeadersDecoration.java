// Stand-in for com.timehop.stickyheadersrecyclerview (sticky-headers-recyclerview): the library on
// Maven Central is built against android.support RecyclerView, not AndroidX. Only the members the
// app calls.
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Leaves room above the first row of each section for its header and draws the headers there. The
 * header of the section at the top of the list stays pinned until the next header pushes it up.
 * Works with a vertical LinearLayoutManager.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter adapter;
    private final Map<Long, View> headerViews = new HashMap<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Drops the cached header views, so they are made and bound again on the next draw.
     */
    public void invalidateHeaders() {
        headerViews.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            outRect.top = getHeaderView(parent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        int childCount = parent.getChildCount();
        if (childCount == 0 || adapter.getItemCount() == 0) {
            return;
        }
        int left = parent.getPaddingLeft();
        boolean pinnedDrawn = false;
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int top;
            if (!pinnedDrawn) {
                // The first row on screen: its section header sticks to the top, and is pushed up
                // by the header of the next section once that one reaches it.
                pinnedDrawn = true;
                top = Math.max(parent.getPaddingTop(), child.getTop() - header.getHeight());
                View next = findNextSectionStart(parent, i, position);
                if (next != null) {
                    int nextPosition = parent.getChildAdapterPosition(next);
                    int nextHeaderTop = next.getTop() - getHeaderView(parent, nextPosition).getHeight();
                    if (nextHeaderTop < top + header.getHeight()) {
                        top = nextHeaderTop - header.getHeight();
                    }
                }
            } else if (startsSection(position)) {
                top = child.getTop() - header.getHeight();
            } else {
                continue;
            }
            canvas.save();
            canvas.translate(left, top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private View findNextSectionStart(RecyclerView parent, int fromChild, int position) {
        long headerId = adapter.getHeaderId(position);
        for (int j = fromChild + 1; j < parent.getChildCount(); j++) {
            View next = parent.getChildAt(j);
            int nextPosition = parent.getChildAdapterPosition(next);
            if (nextPosition != RecyclerView.NO_POSITION && nextPosition < adapter.getItemCount()
                    && adapter.getHeaderId(nextPosition) != headerId) {
                return next;
            }
        }
        return null;
    }

    private boolean startsSection(int position) {
        if (position >= adapter.getItemCount()) {
            return false;
        }
        // Every id counts here, negative ones included, so a row whose id is below zero still
        // starts a section and gets room and a header, unlike the library.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        View header = headerViews.get(headerId);
        if (header == null) {
            RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
            int heightSpec = header.getLayoutParams().height > 0
                    ? View.MeasureSpec.makeMeasureSpec(header.getLayoutParams().height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, heightSpec);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            if (width > 0) {
                headerViews.put(headerId, header);
            }
        }
        return header;
    }
}
