package com.prinono.callfree.modules.msg.activity;

import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.prinono.callfree.data.contract.MessageContract;
import com.prinono.callfree.data.contract.SmsContract;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.modules.sms.data.ContactInfo;
import com.textfun.text.free.call.R;

/**
 * Message search (the messages list's search box): lists the messages whose text contains the
 * query, newest first per thread; a tap opens the conversation at that message with the query
 * highlighted.
 */
public class MsgSearchActivity extends BaseActivity {

    private static final int SEARCH_TOKEN = 1;
    private static final String[] PROJECTION = {
            SmsContract._ID, SmsContract.THREAD_ID, SmsContract.ADDRESS, SmsContract.BODY, SmsContract.DATE
    };

    private ListView listView;
    private TextView emptyView;
    private SearchAdapter adapter;
    private AsyncQueryHandler queryHandler;
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_search_activity);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        listView = (ListView) findViewById(R.id.search_list);
        emptyView = (TextView) findViewById(R.id.search_empty);
        listView.setEmptyView(emptyView);
        adapter = new SearchAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) adapter.getItem(position);
                if (c == null) {
                    return;
                }
                Intent intent = ComposeMessageActivity.createIntent(MsgSearchActivity.this, c.getLong(1));
                intent.putExtra("highlight", query);
                intent.putExtra("select_id", c.getLong(0));
                startActivity(intent);
            }
        });
        queryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (isFinishing()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                adapter.changeCursor(cursor);
                int count = cursor == null ? 0 : cursor.getCount();
                setTitle(getResources().getQuantityString(R.plurals.search_results_title, count, count, query));
            }
        };
        search(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        search(intent);
    }

    private void search(Intent intent) {
        String q = intent.getStringExtra(SearchManager.QUERY);
        // A picked suggestion names its text as the "pattern" of the intent data.
        Uri data = intent.getData();
        if (data != null && data.isHierarchical() && data.getQueryParameter("pattern") != null) {
            q = data.getQueryParameter("pattern");
        }
        query = q == null ? "" : q.trim();
        emptyView.setText(TextUtils.isEmpty(query) ? "" : getString(R.string.search_empty, query));
        if (TextUtils.isEmpty(query)) {
            adapter.changeCursor(null);
            return;
        }
        Uri uri = MessageContract.SEARCH_URI.buildUpon().appendQueryParameter("pattern", query).build();
        queryHandler.cancelOperation(SEARCH_TOKEN);
        queryHandler.startQuery(SEARCH_TOKEN, null, uri, PROJECTION, null, null, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    private static class SearchAdapter extends CursorAdapter {
        SearchAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.msg_search_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView title = (TextView) view.findViewById(R.id.search_item_title);
            TextView snippet = (TextView) view.findViewById(R.id.search_item_snippet);
            TextView date = (TextView) view.findViewById(R.id.search_item_date);
            title.setText(ContactInfo.get(cursor.getString(2), false).getName());
            snippet.setText(cursor.getString(3));
            date.setText(MessageUtils.formatTimestamp(context, cursor.getLong(4)));
        }
    }
}
