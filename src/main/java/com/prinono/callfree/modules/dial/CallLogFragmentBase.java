/*
 * Drives a ListView from one of two loaders: the call-log loader while queryString is empty, and
 * the search loader once a query is set. searchNumber stores the query, hands it to the adapter
 * and restarts whichever loader the query selects. onLoadFinished ignores results from the other
 * loader. Subclasses supply the adapter, and can override onCreateLoader and getCallLogLoaderId.
 * The base onCreateLoader returns the whole call log, newest first, for any id.
 */
package com.prinono.callfree.modules.dial;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.modules.dial.adapter.CallLogListAdapter;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

/**
 * A list of numbers: the call log while there is no query, the rows a subclass's loader finds for
 * the query otherwise. Tapping a row opens the dial pad with its number.
 */
public abstract class CallLogFragmentBase extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private static final int LOADER_CALL_LOG = 0;
    private static final int LOADER_SEARCH = 1;

    protected EmptyContentView mEmptyView;
    private ListView listView;
    private CallLogListAdapter adapter;
    private String queryString;

    /**
     * The adapter the list shows.
     */
    protected abstract CallLogListAdapter createListAdapter();

    /**
     * currentLoaderId goes through this method, so an override here changes which id counts as the
     * call-log loader.
     */
    public int getCallLogLoaderId() {
        return LOADER_CALL_LOG;
    }

    public CallLogListAdapter getCallLogAdapter() {
        return adapter;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Contact photos need the contacts permission.
     */
    public boolean shouldShowPhotos() {
        // Returns false while the fragment is detached.
        return getContext() != null && PermissionUtils.hasReadContactsPermission(getContext());
    }

    /**
     * Shown when the list is empty.
     */
    protected void updateEmptyState() {
        if (mEmptyView != null) {
            mEmptyView.setImage(R.drawable.ic_dial_gray);
            mEmptyView.setDescription(R.string.call_log_empty);
            mEmptyView.setActionLabel(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dial_search_fragment, container, false);
        listView = view.findViewById(R.id.dial_search_list);
        mEmptyView = view.findViewById(R.id.empty_list_view);
        // The ListView itself shows mEmptyView whenever the adapter has no rows.
        listView.setEmptyView(mEmptyView);
        adapter = createListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Only a subclass that implements the listener receives taps on the empty view's action.
        if (this instanceof EmptyContentView.OnActionClickedListener) {
            mEmptyView.setActionClickedListener((EmptyContentView.OnActionClickedListener) this);
        }
        updateEmptyState();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoaderManager.getInstance(this).initLoader(currentLoaderId(), null, this);
    }

    private int currentLoaderId() {
        // Both null and "" select the call-log loader.
        return TextUtils.isEmpty(queryString) ? getCallLogLoaderId() : LOADER_SEARCH;
    }

    /**
     * Searches for the number (the call log again when it is empty). delaySelection keeps the
     * list from jumping to its first row while the user is still typing.
     */
    public void searchNumber(String number, boolean delaySelection) {
        queryString = number;
        if (adapter != null) {
            adapter.setQueryString(number);
        }
        // Before the view exists only the fields are set. onViewCreated later starts the loader
        // that the stored query selects.
        if (getView() != null) {
            LoaderManager.getInstance(this).restartLoader(currentLoaderId(), null, this);
            // When delaySelection is false, the list jumps back to its first row.
            if (!delaySelection && listView != null) {
                listView.setSelection(0);
            }
        }
    }

    /**
     * The full number typed, area code included.
     */
    public void setSearchText(String text) {
        if (adapter != null) {
            adapter.setSearchText(text);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every id gets this same call-log query unless a subclass
        // overrides it.
        return new CursorLoader(getContext(), CallLogManager.CALL_LOG_URI, null, null, null,
                CallLogManager.DATE + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A result from the loader that is no longer current is dropped. For example, a call-log
        // result arriving after a query was typed would otherwise replace the search rows.
        if (loader.getId() != currentLoaderId()) {
            return;
        }
        if (adapter != null) {
            adapter.swapCursor(data);
        }
        updateEmptyState();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter returns its cursor moved to that position, or null.
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor == null) {
            return;
        }
        String number = adapter.getNumber(cursor);
        // A row with no number opens nothing.
        if (!TextUtils.isEmpty(number)) {
            CallUtils.openDialForNumber(getActivity(), number);
        }
    }
}
