/*
 * A ListView that asks a listener for the next page when the user scrolls to the end. It adds a
 * LoadingView as a footer, and its own scroll listener requests a load when the last item comes
 * into view while more items are expected. Loading is one-shot: each request clears hasMoreItems,
 * so the caller must call setHasMoreItems(true) after adding a page to allow the next request, or
 * false to stop paging and drop the footer.
 */
package com.prinono.callfree.external.widget.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.prinono.callfree.external.widget.paging.gridview.LoadingView;

public class PagingListView extends ListView {

	private LoadingView footerView;
	private PagingableListener listener;
	private boolean hasMoreItems;
		
	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public PagingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PagingListView(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize() {
		footerView = new LoadingView(getContext());
		addFooterView(footerView);

		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A load starts only when the list is not empty, more items are expected, and the
				// last row is visible; for example, 10 + 5 == 15 triggers it.
				boolean enableLoading = totalItemCount > 0
						&& hasMoreItems
						&& (firstVisibleItem + visibleItemCount == totalItemCount);
				
				if (enableLoading && listener != null) {
					// The flag is cleared before the callback because onScroll fires repeatedly
					// while the end stays visible, and only one load may be requested per page.
					hasMoreItems =false;
					listener.onLoadMore();
				}
			}
		});
	}

	public LoadingView getLoadingView() {
		return footerView;
	}
	
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		// The footer is only ever removed here; passing true later does not add it back.
		if (! hasMoreItems) {
			removeFooterView(footerView);
		}
	}

	public void setPagingableListener(PagingableListener listener) {
		this.listener = listener;
	}

	public interface PagingableListener {
		void onLoadMore();
	}

}
