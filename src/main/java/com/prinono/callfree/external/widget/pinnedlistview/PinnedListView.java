/*
 * Draws one adapter-configured header view over the top of the list, positioned and faded
 * according to the first visible row. The header is measured and laid out alongside the list in
 * onMeasure and onLayout. On every dispatchDraw, the PinnedHeaderAdapter is asked whether the
 * header is gone, fully shown or being pushed up by the next section. The header is then drawn
 * after the rows so it sits on top of them.
 */
package com.prinono.callfree.external.widget.pinnedlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.textfun.text.free.call.R;

/**
 * A ListView that keeps the header of the topmost section drawn over the list, pushing it up when
 * the next section arrives. The adapter supplies the header's state and content through
 * {@link PinnedHeaderAdapter}.
 */
public class PinnedListView extends ListView {

    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        /** State of the pinned header when the item at position is the first visible one. */
        int getPinnedHeaderState(int position);

        /** Fills header for the section of position; alpha is 0-255. */
        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter pinnedAdapter;
    /**
     * Not a child of the list; it is measured, laid out and drawn by hand.
     */
    private View headerView;
    /**
     * Result of the last configureHeaderView call; dispatchDraw draws the header only when this is
     * true.
     */
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private boolean transparencyChanges = true;

    public PinnedListView(Context context) {
        super(context);
    }

    public PinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Uses the default side header layout as the pinned header.
     */
    public void configurePinnedHeaders() {
        setPinnedHeaderView(LayoutInflater.from(getContext())
                .inflate(R.layout.pinned_header_listview_side_header, this, false));
    }

    public void initHeaders() {
        configurePinnedHeaders();
    }

    /**
     * When false the pushed-up header keeps full opacity.
     */
    public void setEnableHeaderTransparencyChanges(boolean enable) {
        transparencyChanges = enable;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves pinning off, and configureHeaderView then hides the header.
        pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs, so it can be as wide as the list.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Placed back at the top on each layout; configureHeaderView may shift it up again.
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Updates the pinned header for the given first visible list position (header views of the
     * list itself are skipped).
     */
    public void configureHeaderView(int position) {
        if (headerView == null || pinnedAdapter == null) {
            headerVisible = false;
            return;
        }
        // Positions before the adapter's first item belong to the list's own header views, which
        // have no section.
        int adapterPosition = position - getHeaderViewsCount();
        if (adapterPosition < 0) {
            headerVisible = false;
            return;
        }
        switch (pinnedAdapter.getPinnedHeaderState(adapterPosition)) {
            case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                headerVisible = false;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
                pinnedAdapter.configurePinnedHeader(headerView, adapterPosition, MAX_ALPHA);
                // Laid out again only when an earlier push-up left it offset, so steady frames
                // skip the layout.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                View firstView = getChildAt(0);
                // Bottom edge of the first visible row; with no children the header is treated as
                // not pushed.
                int bottom = firstView != null ? firstView.getBottom() : headerHeight;
                int y;
                int alpha;
                // The header slides up by the part the first row no longer covers. With header
                // height 40 and a row bottom of 30, y = -10, and with transparency changes on,
                // alpha = 255 * 30 / 40 = 191.
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = transparencyChanges ? MAX_ALPHA * (headerHeight + y) / headerHeight : MAX_ALPHA;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                pinnedAdapter.configurePinnedHeader(headerView, adapterPosition, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            }
            // Unknown states leave visibility as the previous call set it.
            default:
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerView != null) {
            // Kept current here too, so the header follows the list even when the scroll
            // listener is someone else's.
            configureHeaderView(getFirstVisiblePosition());
            if (headerVisible) {
                // Drawn after super.dispatchDraw so it lies over the rows.
                drawChild(canvas, headerView, getDrawingTime());
            }
        }
    }
}
