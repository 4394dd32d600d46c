/*
 * Shows the device's contacts that have phone numbers in a pinned-header list, and returns the
 * tapped contact's number to the host activity. A background task loads the list: it queries the
 * Contacts provider, makes one phone query per contact, drops repeated numbers and sorts by name.
 * It then copies the result into the shared contacts list, which both the adapter and the item
 * click listener read. When contact access is missing, the empty view offers an add-contact
 * action, and onResume asks for access. A denied request sends the user to the app's settings
 * screen.
 */
package com.prinono.callfree.modules.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.external.widget.pinnedlistview.ExcludedContact;
import com.prinono.callfree.external.widget.pinnedlistview.PinnedListView;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contacts.picker.ContactPickerAdapter;
import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.PermissionUtils;
import app.util.AnalyticsTracker;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registers itself as the empty view's action listener, so tapping the action button starts the
 * add-contact permission flow.
 */
public class ContactSelectFragment extends BaseFragment implements EmptyContentView.OnActionClickedListener {

    private PinnedListView listView;
    private EmptyContentView emptyView;
    /**
     * Replaced with a new instance on every initContactList call, but always built over the same
     * contacts list.
     */
    public ContactPickerAdapter adapter;
    /**
     * Changed only in onPostExecute, on the main thread. The click listener treats a row position
     * as an index into this list.
     */
    private ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();

    public static ContactSelectFragment newInstance() {
        ContactSelectFragment fragment = new ContactSelectFragment();
        return fragment;
    }

    /**
     * With access, logs the event and opens the editor at once; otherwise asks with code 88, and
     * the answer returns through onRequestPermissionsResult.
     */
    private void requestSelectContactPermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CONTACT_PERMISSIONS)) {
            AnalyticsTracker.logEvent(getContext(), "select_contact_allow");
            openNewContactEditor();
        } else {
            AnalyticsTracker.logEvent(getContext(), "select_contact_no");
            requestPermissions(ContactPermissions.CONTACT_PERMISSIONS, 88);
        }
    }

    /**
     * Returns early when detached, because getContext() would then be null; the editor is given a
     * one-entry list holding an empty string.
     */
    private void openNewContactEditor() {
        if (getActivity() == null) return;
        ArrayList<String> result = new ArrayList<>();
        result.add("");
        startActivity(ContactEditActivity.createIntent(getContext(), 0,result,"",2));
    }

    /**
     * With access, rebuilds the list at once; otherwise asks with code 89.
     */
    private void requestEmptyContactPermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.CONTACT_PERMISSIONS)) {
            AnalyticsTracker.logEvent(getActivity(), "frag_empty_contact_allow");
            initContactList();
        } else {
            AnalyticsTracker.logEvent(getActivity(), "frag_empty_contact_no");
            requestPermissions(ContactPermissions.CONTACT_PERMISSIONS, 89);
        }
    }

    /**
     * Request codes other than 88 and 89 fall through without action.
     */
    private void handleSelectPermissionResult(int requestCode, String[] permissions) {
        // 88: requested from the add-contact action, 89: requested to fill the list
        switch(requestCode) {
            case 88:
                handleSelectContactPermissionResult(permissions);
                break;
            case 89:
                handleEmptyPermissionResult(permissions);
                break;
        }
    }

    /**
     * Decides from the permissions actually held after the dialog, not from grantResults. A denial
     * opens the settings screen instead of asking again.
     */
    private void handleEmptyPermissionResult(String[] permissions) {
        if (PermissionUtils.hasPermissions(getActivity(), permissions)) {
            initContactList();
        } else {
            openAppSettings();
        }
    }

    /**
     * Logs the same allow event as requestSelectContactPermission when access was just granted.
     */
    private void handleSelectContactPermissionResult(String[] permissions) {
        if (PermissionUtils.hasPermissions(getActivity(), permissions)) {
            AnalyticsTracker.logEvent(getContext(), "select_contact_allow");
            openNewContactEditor();
        } else {
            openAppSettings();
        }
    }

    private void openAppSettings() {
        AppSettingsHelper.openAppSettings(getActivity());
    }

    @Override
    public void onActionClicked() {
        requestSelectContactPermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the layout's root layout parameters are not applied;
        // the fragment manager attaches the view later.
        View view = inflater.inflate(R.layout.fragment_contact_list_layout, null);

        emptyView = (EmptyContentView) view.findViewById(R.id.empty_list_view);
        listView = (PinnedListView) view.findViewById(R.id.contact_list);

        emptyView.setImage(R.drawable.bg_message_contacts);
        emptyView.setDescription(R.string.all_contacts_empty);
        // The action label and green button style are applied only when access is missing, though
        // the click listener below is set in every case.
        if (!PermissionUtils.hasContactsPermission(getContext())) {
            emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
            emptyView.getmActionView().setBackground(getResources().getDrawable(R.drawable.btn_green_small_circle_selector));
            emptyView.getmActionView().setTextColor(getResources().getColor(R.color.white));
        }
        emptyView.setActionClickedListener(this);

        // May run again from onResume or after a permission grant; each run builds a new adapter
        // and, with access, starts a new load task.
        initContactList();

        return view;

    }

    private void initContactList() {

        adapter = new ContactPickerAdapter(getContext(), contacts, false, false);

        // Resolves the theme's colorBackground attribute to a resource id and then to a color, so
        // pinned headers use the page background colour.
        int backgroundColor = getResources().getColor(resolveThemeResourceId(getActivity(), android.R.attr.colorBackground));
        adapter.setPinnedHeaderBackgroundColor(backgroundColor);
        adapter.setPinnedHeaderTextColor(getResources().getColor(R.color.header_text_color));

        listView.setAdapter(adapter);
        // The adapter doubles as the scroll listener, which the pinned headers need to follow
        // scrolling.
        listView.setOnScrollListener(adapter);

        listView.configurePinnedHeaders();

        listView.setEnableHeaderTransparencyChanges(false);

        // Without access no task starts, and the list keeps whatever contacts already holds.
        if (PermissionUtils.hasContactsPermission(getContext())) {
            // Passing true selects queryAllContacts in doInBackground; false would select
            // queryFrequentContacts.
            new LoadContactsTask().execute(true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The number goes back under the "num" extra with RESULT_OK, and the host activity
                // then finishes.
                Intent intent = new Intent();
                intent.putExtra("num", contacts.get(i).number);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread; as an inner
     * class, the task keeps a reference to the fragment.
     */
    class LoadContactsTask extends AsyncTask<Boolean, Integer, ArrayList<ExcludedContact>> {

        /**
         * Sorts the given list in place and returns that same list.
         */
        private ArrayList<ExcludedContact> sortContacts(ArrayList<ExcludedContact> contactList) {
            Collections.sort(contactList, new Comparator<ExcludedContact>() {
                @Override
                public int compare(ExcludedContact ex1, ExcludedContact ex2) {

                    // A null or empty name counts as a space, which sorts before letters: space is
                    // 32 and 'A' is 65.
                    char c1 = TextUtils.isEmpty(ex1.name) ? ' ' : ex1.name.charAt(0);
                    char c2 = TextUtils.isEmpty(ex2.name) ? ' ' : ex2.name.charAt(0);

                    // Compares first letters ignoring case. For "bob" against "Alice", 'B' (66)
                    // minus 'A' (65) is 1, so Alice comes first.
                    int result = Character.toUpperCase(c1) - Character.toUpperCase(c2);
                    if (result == 0) {
                        if (ex1.name == null || ex2.name == null) {
                            return result;
                        } else {
                            // On equal initials the full case-sensitive compareTo decides. For
                            // "anna" against "Adam", 'a' (97) minus 'A' (65) is 32, so Adam comes
                            // first.
                            return ex1.name.compareTo(ex2.name);
                        }
                    }
                    return result;
                }
            });
            return contactList;
        }

        @Override
        protected ArrayList<ExcludedContact> doInBackground(Boolean... params) {
            // If the fragment is detached, returns an empty list; onPostExecute then clears the
            // displayed contacts.
            Context context = getContext();
            if (context == null) return new ArrayList<ExcludedContact>();
            if (params[0]) {
                ArrayList<ExcludedContact> allContacts = queryAllContacts(context);
                sortContacts(allContacts);
                return allContacts;
            } else {
                ArrayList<ExcludedContact> frequentContacts = queryFrequentContacts(context);
                sortContacts(frequentContacts);
                return frequentContacts;
            }
        }

        /**
         * Builds one entry for each distinct phone number among all contacts; a contact with
         * several numbers yields several entries.
         */
        public ArrayList<ExcludedContact> queryAllContacts(Context context) {
            ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();

            ArrayList<String> nameList = new ArrayList<String>();
            ArrayList<String> numberList = new ArrayList<String>();

            ContentResolver cr = context.getContentResolver();
            Cursor cur = null;
            // Checks access again because the task runs later than the caller's check. With no
            // cursor, the method returns an empty list.
            if (PermissionUtils.hasContactsPermission(context)) {
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        com.android.contacts.common.list.ContactListAdapter.ContactQuery.CONTACT_PROJECTION_PRIMARY,
                        null, null, null);
            }

            if (cur != null && cur.moveToFirst()) {
                do {
                    String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String thumbUri = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    // Runs a separate phone query for each contact row, selecting that contact's
                    // numbers by appending its id to the selection string.
                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null, null);
                    while (phones!=null && phones.moveToNext()) {
                        String number = CursorUtils.getString(phones, ContactsContract.CommonDataKinds.Phone.NUMBER);

                        // Skips numbers that are empty or that belong to a contact with no display
                        // name.
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                            ExcludedContact excludedContact = new ExcludedContact();
                            excludedContact.name = name;
                            // The pattern removes all whitespace, so "555 123 4567" becomes
                            // "5551234567"; later duplicate checks compare these stripped forms.
                            excludedContact.number = number.replaceAll("\\s*", "");
                            excludedContact.photoUri = thumbUri;
                            buildContactUri(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)), cur);
                            // skip numbers already added
                            if (numberList.size() > 0) {
                                int index = numberList.indexOf(excludedContact.number);
                                if (index != -1 && numberList.get(index).equals(excludedContact.number)) {
                                    continue;
                                }
                            }
                            nameList.add(name);
                            numberList.add(excludedContact.number);
                            contacts.add(excludedContact);

                        }
                    }
                    // Each contact's phone cursor is closed before moving to the next contact.
                    if (phones != null) {
                        phones.close();
                    }
                }while (cur.moveToNext());
                cur.close();
            }
            return contacts;
        }

        public Uri buildContactUri(long directoryId, Cursor cursor) {
            // column 0 holds the contact id, column 6 its lookup key
            long contactId = cursor.getLong(0);
            String lookupKey = cursor.getString(6);
            Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            // Adds the directory query parameter only for a non-zero directory id; when the lookup
            // fails, null is returned as is.
            if (contactUri != null && directoryId != 0) {
                contactUri = contactUri.buildUpon()
                        .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId))
                        .build();
            }
            return contactUri;
        }

        /**
         * Same steps as queryAllContacts, but reads CONTENT_STREQUENT_URI, which covers starred
         * and frequently contacted entries.
         */
        public ArrayList<ExcludedContact> queryFrequentContacts(Context context) {
            ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();

            ArrayList<String> nameList = new ArrayList<String>();
            ArrayList<String> numberList = new ArrayList<String>();

            ContentResolver cr = context.getContentResolver();
            Cursor cur = null;
            if (PermissionUtils.hasContactsPermission(context)) {
                cur = cr.query(ContactsContract.Contacts.CONTENT_STREQUENT_URI,
                        com.android.contacts.common.list.ContactListAdapter.ContactQuery.CONTACT_PROJECTION_PRIMARY,
                        null, null, null);
            }

            if (cur != null && cur.moveToFirst()) {
                do {
                    String id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    String thumbUri = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null, null);
                    while (phones!=null && phones.moveToNext()) {
                        String number = CursorUtils.getString(phones, ContactsContract.CommonDataKinds.Phone.NUMBER);

                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                            ExcludedContact excludedContact = new ExcludedContact();
                            excludedContact.name = name;
                            excludedContact.number = number.replaceAll("\\s*", "");
                            excludedContact.photoUri = thumbUri;
                            buildContactUri(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)), cur);
                            // skip numbers already added
                            if (numberList.size() > 0) {
                                int index = numberList.indexOf(excludedContact.number);
                                if (index != -1 && numberList.get(index).equals(excludedContact.number)) {
                                    continue;
                                }
                            }
                            nameList.add(name);
                            numberList.add(excludedContact.number);
                            contacts.add(excludedContact);

                        }
                    }
                    if (phones != null) {
                        phones.close();
                    }
                }while (cur.moveToNext());
                cur.close();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ExcludedContact> data) {
            super.onPostExecute(data);
            // Clearing and refilling keeps the same list object, so the adapter and the click
            // listener see the new rows.
            contacts.clear();
            contacts.addAll(data);
            adapter.setContacts(contacts);

            // An empty result hides the list entirely.
            if (contacts.size() > 0) {
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns 0 for a zero attribute. TypedValue.resourceId is also 0 when the theme gives a
     * literal value rather than a resource reference.
     */
    public static int resolveThemeResourceId(Activity activity, int themeResId) {
        if (themeResId == 0) return 0;
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(themeResId, typedValue, true);
        return typedValue.resourceId;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes the result by request code before passing it to the base class.
        handleSelectPermissionResult(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume without contact access goes back through the code 89 request, unless the
        // host's repermission flag is set after an answer. With access,
        // the list is rebuilt only while it is still empty.
        if (!PermissionUtils.hasContactsPermission(getContext()) && !((BaseActivity) getActivity()).repermission) {
            requestEmptyContactPermission();
        } else {
            // With access, an already filled list is kept, so returning to the screen does not
            // reload the contacts.
            if (contacts.size() <= 0) {
                initContactList();
            }
        }
    }

    /**
     * Returns a fixed name, independent of the host activity.
     */
    @Override
    public String getPageName() {
        return "ContactSelectFragment";
    }
}
