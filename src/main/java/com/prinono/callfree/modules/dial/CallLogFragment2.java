/*
 * Shows the call log and contact search results in search mode. The base fragment creates the call
 * log loader, and any other loader id gets a ContactsSearchLoader that is also handed to the list
 * adapter. The empty view's action asks for the phone call permission.
 */
package com.prinono.callfree.modules.dial;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.Loader;

import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.modules.dial.adapter.ContactsSearchLoader;
import com.prinono.callfree.modules.dial.adapter.CallLogListAdapter;

public class CallLogFragment2 extends CallLogFragmentBase implements EmptyContentView.OnActionClickedListener {

    @Override
    protected void updateEmptyState() {
        // Runs only while the empty view exists and the fragment is attached to an activity.
        if (mEmptyView != null && getActivity() != null) {
            mEmptyView.setImage(0);
            mEmptyView.setActionLabel(0);
            mEmptyView.setDescription(0);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == getCallLogLoaderId()) {
            return super.onCreateLoader(id, args);
        } else {
            // The cast holds because createListAdapter always builds a CallLogListAdapter. The
            // loader is given to the adapter before it is returned to the loader manager.
            CallLogListAdapter adapter = (CallLogListAdapter) getCallLogAdapter();
            ContactsSearchLoader loader = new ContactsSearchLoader(super.getContext());
            adapter.setSearchLoader(loader);
            return loader;
        }
    }

    @Override
    protected CallLogListAdapter createListAdapter() {
        // The adapter starts in search mode with the fragment's current query string, so its first
        // bind already reflects the search.
        CallLogListAdapter adapter = new CallLogListAdapter(getActivity());
        adapter.setQueryString(super.getQueryString());
        adapter.setSearchMode(true);
        adapter.setDisplayPhotos(shouldShowPhotos());
        return adapter;
    }

    @Override
    public void onActionClicked() {
        if (getActivity() == null) {
            return;
        }
        // Request code 1 identifies this request when the permission result comes back.
        requestPermissions(new String[]{"android.permission.CALL_PHONE"}, 1);
    }
}
