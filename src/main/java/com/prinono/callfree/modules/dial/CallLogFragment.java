/*
 * Shows the device call log in a RecyclerView, newest first, through a CursorLoader whose query is
 * built from the fragment's arguments: a call type, a row limit and a date floor. onCreateView
 * builds the adapter with a contact lookup for the current country and restores its saved state.
 * onViewCreated then starts the loader, and each onLoadFinished hands the cursor to the adapter
 * and shows or hides the empty view and hint. The adapter calls back into refresh(), which
 * restarts the same loader so the query is rebuilt from the arguments.
 */
package com.prinono.callfree.modules.dial;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.calllog.CallLogManager;
import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.modules.dial.adapter.AdapterFactory;
import com.prinono.callfree.modules.dial.adapter.CallLogAdapter;
import com.prinono.callfree.modules.dial.adapter.ContactInfoLookup;
import com.prinono.callfree.modules.event.ClickCalllogEmptyViewEvent;
import com.prinono.callfree.util.CallUtils;
import com.textfun.text.free.call.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import lib.base.calls.setup.CallsSetup;

/**
 * The app's call log: the newest calls first, same-number runs grouped, one row expandable for its
 * actions. With a row limit (the dial tab) the list ends in a "full call history" row.
 */
public class CallLogFragment extends Fragment implements CallLogAdapter.RefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, EmptyContentView.OnActionClickedListener {
    /**
     * The one loader id; initLoader and restartLoader both use it, so a refresh replaces the
     * running query instead of adding a second one.
     */
    private static final int LOADER_CALL_LOG = 0;
    private static final String KEY_FILTER_TYPE = "filter_type";
    private static final String KEY_LOG_LIMIT = "log_limit";
    private static final String KEY_DATE_LIMIT = "date_limit";

    private CallLogAdapter adapter;
    private EmptyContentView emptyView;
    private View noNumberHint;

    /**
     * Needed so the framework can recreate the fragment; with no arguments set, args() yields an
     * empty Bundle and every default applies: all types, no row limit, no date floor.
     */
    public CallLogFragment() {
    }

    /**
     * @param filterType a call type to show only, or -1 for all
     * @param logLimit   most rows to show, or -1 for all
     * @param dateLimit  only calls after this time (ms), or 0 for all
     */
    public CallLogFragment(int filterType, int logLimit, long dateLimit) {
        // Kept in the arguments rather than in fields so the values come back when the fragment is
        // recreated.
        Bundle args = new Bundle();
        args.putInt(KEY_FILTER_TYPE, filterType);
        args.putInt(KEY_LOG_LIMIT, logLimit);
        args.putLong(KEY_DATE_LIMIT, dateLimit);
        setArguments(args);
    }

    public CallLogAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returning an empty Bundle lets the getInt and getLong defaults (-1, -1, 0) stand in when no
     * arguments exist.
     */
    private Bundle args() {
        return getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_fragment, container, false);
        Context context = getActivity();
        RecyclerView recyclerView = view.findViewById(R.id.call_log_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The last flag is true only for a positive limit: 20 gives true, while -1 or 0 give
        // false.
        adapter = AdapterFactory.createCallLogAdapter(context, this,
                new ContactInfoLookup(context, CallsSetup.getCurrentCountryIso(context)),
                args().getInt(KEY_LOG_LIMIT, -1) > 0);
        // savedInstanceState is null on first creation and holds what saveState wrote after a
        // recreation.
        adapter.restoreState(savedInstanceState);
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.empty_list_view);
        emptyView.setImage(R.drawable.ic_dial_gray);
        emptyView.setDescription(R.string.call_log_empty);
        emptyView.setActionLabel(R.string.call_log_empty_action);
        emptyView.setActionClickedListener(this);
        noNumberHint = view.findViewById(R.id.calllog_no_number_text_hint);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started only once the view exists, because onLoadFinished writes to emptyView and
        // noNumberHint; after a configuration change, initLoader reuses the loader with this id
        // and delivers its last cursor again.
        LoaderManager.getInstance(this).initLoader(LOADER_CALL_LOG, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.refreshIfPermitted();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view has its adapter, and the adapter's contact lookups their own thread.
        adapter.stopCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            adapter.saveState(outState);
        }
    }

    @Override
    public void refresh() {
        // Without a view there is no empty state to update, so the call is ignored; restartLoader
        // discards the current query and runs onCreateLoader again.
        if (getView() != null) {
            LoaderManager.getInstance(this).restartLoader(LOADER_CALL_LOG, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        int filterType = args().getInt(KEY_FILTER_TYPE, -1);
        int logLimit = args().getInt(KEY_LOG_LIMIT, -1);
        long dateLimit = args().getLong(KEY_DATE_LIMIT, 0);
        // With filterType 3 and dateLimit 1000, this builds "<TYPE> = ? AND <DATE> > ?" with
        // arguments ["3", "1000"]; with the defaults it stays empty.
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (filterType != -1) {
            selection.append(CallLogManager.TYPE).append(" = ?");
            selectionArgs.add(String.valueOf(filterType));
        }
        if (dateLimit > 0) {
            // " AND " is added only when the type clause came first.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append(CallLogManager.DATE).append(" > ?");
            selectionArgs.add(String.valueOf(dateLimit));
        }
        // The limit travels inside the sort string, e.g. logLimit 20 gives "<DATE> DESC LIMIT 20";
        // -1 or 0 add nothing.
        String sortOrder = CallLogManager.DATE + " DESC" + (logLimit > 0 ? " LIMIT " + logLimit : "");
        // A null projection asks for all columns; an empty selection becomes null, with an empty
        // argument array.
        return new CursorLoader(getActivity(), CallLogManager.CALL_LOG_URI, null,
                selection.length() > 0 ? selection.toString() : null,
                selectionArgs.toArray(new String[0]), sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // A null cursor counts as empty.
        boolean empty = data == null || data.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The hint appears only when the list is empty and CallUtils.hasTfPhoneNum() is false.
        noNumberHint.setVisibility(empty && !CallUtils.hasTfPhoneNum() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor before the loader closes the old one.
        adapter.swapCursor(null);
    }

    /**
     * The empty view's "make a call" opens the dial pad.
     */
    @Override
    public void onActionClicked() {
        EventBus.getDefault().post(new ClickCalllogEmptyViewEvent());
    }
}
