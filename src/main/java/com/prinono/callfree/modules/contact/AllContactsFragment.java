/*
 * Lists the phone's numbers in a ListView, backed by the rows list. An AsyncTask fills that list
 * off the main thread, and the list is swapped in on the main thread. Loading starts in onStart
 * once the read-contacts permission is held. A ContentObserver on the contacts URI then reloads on
 * every change until onStop unregisters it and cancels the running task. Each new load cancels the
 * previous one, so only the latest result reaches the list. Taps open ContactEditActivity, in view
 * mode for a row or add mode from the empty view.
 */
package com.prinono.callfree.modules.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.modules.EventFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.misc.MessageUtils;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;


/**
 * The Contacts tab of the main screen: the phone's contacts, one row per number, each with a call
 * button (the dial pad with that number) and a text button (the conversation with it). A tap on
 * the row opens the contact. Without the contacts permission the empty view asks for it; with it,
 * the empty view offers to add a contact.
 */
public class AllContactsFragment extends EventFragment implements EmptyContentView.OnActionClickedListener {

    /**
     * Matched in onRequestPermissionsResult to restart loading after the empty view's permission
     * request.
     */
    private static final int REQUEST_CONTACTS = 90;
    /**
     * The column order fixes the cursor indexes used in doInBackground: 0 is the contact id, 1 the
     * name and 2 the number.
     */
    private static final String[] PROJECTION = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER};

    private ListView listView;
    private EmptyContentView emptyView;
    /**
     * The adapter, the click handlers and openContact all read this one list. It is only replaced,
     * in place, in onPostExecute.
     */
    private final ArrayList<ContactRow> rows = new ArrayList<>();
    private final ContactsAdapter adapter = new ContactsAdapter();
    /**
     * At most one load is live at a time. It is cancelled on a new load and on onStop.
     */
    private LoadContactsTask loadTask;
    /**
     * This guards against registering the observer twice across onStart calls, and against
     * unregistering it when it was never registered.
     */
    private boolean observing;

    /**
     * The handler posts to the main looper, so onChange runs on the main thread, where
     * loadContacts can start an AsyncTask.
     */
    private final ContentObserver contactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadContacts();
        }
    };

    /**
     * There is one row per contact-and-number pair, so a contact with two numbers gives two rows
     * with the same contactId.
     */
    private static class ContactRow {
        long contactId;
        String name;
        String number;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_contacts, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.contacts_tab_title);

        listView = (ListView) view.findViewById(R.id.all_contacts_list);
        emptyView = (EmptyContentView) view.findViewById(R.id.all_contacts_empty_view);
        emptyView.setImage(R.drawable.bg_message_contacts);
        emptyView.setDescription(R.string.all_contacts_empty);
        emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
        emptyView.setActionClickedListener(this);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes rows directly, because the adapter maps positions
                // one-to-one onto that list.
                openContact(rows.get(position));
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because onStop unregisters and cancels, every start registers again and reloads from
        // scratch.
        startLoading();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observing) {
            // Unregistering while stopped keeps contact changes from starting loads for a hidden
            // tab.
            getContext().getContentResolver().unregisterContentObserver(contactsObserver);
            observing = false;
        }
        if (loadTask != null) {
            // Cancelling the task keeps its onPostExecute from running after the fragment has
            // stopped.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /** Loads now and again whenever the phone's contacts change, once the permission is held. */
    private void startLoading() {
        // Without the permission, nothing is observed or loaded. The list stays empty, so the
        // empty view shows its action, which requests the permission.
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            return;
        }
        if (!observing) {
            // Passing true also reports changes to URIs under the contacts URI.
            getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, contactsObserver);
            observing = true;
        }
        loadContacts();
    }

    private void loadContacts() {
        if (loadTask != null) {
            // A cancelled AsyncTask does not deliver onPostExecute, so an older, slower load can
            // never overwrite a newer one.
            loadTask.cancel(true);
        }
        // The task queries through the application context, not the fragment's own context.
        loadTask = new LoadContactsTask(getContext().getApplicationContext());
        loadTask.execute();
    }

    @Override
    public void onActionClicked() {
        // The empty view has one action with two meanings: it asks for the permission first, and
        // opens the add form only once the permission is granted.
        if (!PermissionUtils.hasReadContactsPermission(getContext())) {
            requestPermissions(ContactPermissions.CONTACT_PERMISSIONS, REQUEST_CONTACTS);
        } else {
            ArrayList<String> numbers = new ArrayList<>();
            // A single blank number gives the add form one empty field to type into.
            numbers.add("");
            startActivity(ContactEditActivity.createIntent(getContext(), 0, numbers, "", ContactEditActivity.MODE_ADD));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This runs whatever the grant result was. startLoading checks the permission again, so a
        // denial leaves the screen as it was. isAdded guards getContext against a fragment that
        // has already been detached.
        if (requestCode == REQUEST_CONTACTS && isAdded()) {
            startLoading();
        }
    }

    /** Opens the contact with every number it has in the list. */
    private void openContact(ContactRow row) {
        ArrayList<String> numbers = new ArrayList<>();
        // Collects every listed number of the tapped row's contact. For example, contact 7 with
        // rows 5550100 and 5550101 opens with both numbers.
        for (ContactRow other : rows) {
            if (other.contactId == row.contactId) {
                numbers.add(other.number);
            }
        }
        // createIntent takes the id as an int, so the long contactId is narrowed here.
        startActivity(ContactEditActivity.createIntent(getContext(), (int) row.contactId, numbers, row.name,
                ContactEditActivity.MODE_VIEW));
    }

    @Override
    public String getPageName() {
        return "FragmentContact";
    }

    /**
     * Sorted by name; a number repeated within one contact (ignoring spaces) is listed once.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactRow>> {
        private final Context context;

        LoadContactsTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<ContactRow> doInBackground(Void... params) {
            ArrayList<ContactRow> result = new ArrayList<>();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(Phone.CONTENT_URI, PROJECTION, null, null,
                    Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cursor == null) {
                return result;
            }
            Set<String> seen = new HashSet<>();
            try {
                // The loop also stops once the task is cancelled. Partial results are never shown,
                // because a cancelled task skips onPostExecute.
                while (cursor.moveToNext() && !isCancelled()) {
                    String number = cursor.getString(2);
                    // Entries with an empty number are skipped, so no row lacks a number.
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    ContactRow row = new ContactRow();
                    row.contactId = cursor.getLong(0);
                    row.name = cursor.getString(1);
                    // Every whitespace character is removed. For example, +1 555 0100 becomes
                    // +15550100, and that stripped form is both shown and used for calls.
                    row.number = number.replaceAll("\\s*", "");
                    // The key pairs the contact with the stripped number. For example, 7/+15550100
                    // is added once, and a second entry for it returns false and is skipped. The
                    // same number under a different contact is still listed.
                    if (seen.add(row.contactId + "/" + row.number)) {
                        result.add(row);
                    }
                }
            } finally {
                // The cursor is closed on every exit: normal end, cancellation, or an exception.
                cursor.close();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactRow> result) {
            // The list is refilled in place rather than replaced, because the adapter and the
            // click handlers hold this same list.
            rows.clear();
            rows.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches one row's view lookups, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView numberView;
        View callButton;
        View textButton;
    }

    private class ContactsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the contact id, so the rows of one contact share an id.
            return rows.get(position).contactId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_contacts_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.all_contacts_item_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.all_contacts_item_number);
                holder.callButton = convertView.findViewById(R.id.all_contacts_item_call);
                holder.textButton = convertView.findViewById(R.id.all_contacts_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ContactRow row = rows.get(position);
            // A contact without a name shows its number in the name slot as well.
            holder.nameView.setText(TextUtils.isEmpty(row.name) ? row.number : row.name);
            holder.numberView.setText(row.number);
            // The listeners are set again on every bind, so a recycled row calls or texts its
            // current number, not the one it showed before.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallUtils.openDialForNumber(v.getContext(), row.number);
                }
            });
            holder.textButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = MessageUtils.createComposeIntent(v.getContext(), row.number);
                    // When MessageUtils gives no intent, nothing is started.
                    if (intent != null) {
                        v.getContext().startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }
}
