/*
 * Shows one page of the contact picker: page 0 holds starred and frequently contacted people, and
 * any other page holds every contact. Each phone number becomes one ExcludedContact, sorted by
 * name and shown in a PinnedListView through a ContactPickerAdapter. newInstance stores the page
 * number in the arguments, onCreate reads it, and onCreateView then calls setUpList. setUpList
 * builds a new adapter over the shared contacts list and starts ContactLoadTask only while
 * read-contacts permission is held; the task refills that list on the main thread. Permission
 * requests come from onResume and from the empty view's action, and the result either rebuilds the
 * list or opens the app settings.
 */
package com.prinono.callfree.modules.contactpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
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
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.android.contacts.common.list.ContactListAdapter;
import com.prinono.callfree.dao.providers.CursorUtils;
import com.prinono.callfree.external.widget.EmptyContentView;
import com.prinono.callfree.external.widget.pinnedlistview.ExcludedContact;
import com.prinono.callfree.external.widget.pinnedlistview.PinnedListView;
import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contacts.picker.ContactPickerAdapter;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.PermissionUtils;
import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;
import app.util.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListFragment extends BaseFragment implements EmptyContentView.OnActionClickedListener{

    private EmptyContentView emptyView;
    private PinnedListView listView;
    public ContactPickerAdapter adapter;

    /**
     * 0 selects the frequent contacts; every other value selects all contacts.
     */
    private int page;
    /**
     * The same list object is handed to every adapter and refilled in place by onPostExecute.
     * onResume reloads when it is empty.
     */
    private ArrayList<ExcludedContact> contacts = new ArrayList<ExcludedContact>();
    private ContactSelectListener listener;

    public interface ContactSelectListener {
        void onContactSelected(String number);
    }

    /**
     * requestCode and grant results are ignored; the permissions are checked again. If they are
     * held the list is rebuilt, and otherwise the user is sent to the app settings.
     */
    private void handlePermissionResult(int requestCode, String[] permissions) {
        if (PermissionUtils.hasPermissions(getActivity(), permissions)) {
            setUpList();
        } else {
            showPermissionDenied();
        }
    }


    /**
     * Returns the resource id that a theme attribute points to, following references. Attribute 0
     * returns 0 without touching the theme. An attribute that resolves to a plain value also
     * leaves resourceId at 0.
     */
    public static int resolveThemeAttribute(Activity context, int attribute) {
        if (attribute == 0)
            return 0;
        TypedValue typedvalue = new TypedValue();
        context.getTheme().resolveAttribute(attribute, typedvalue, true);
        return typedvalue.resourceId;
    }

    /**
     * Can run several times (from onCreateView, onResume and the permission paths); each call
     * replaces the public adapter that the parent tab fragment reads in getSelectedContacts.
     */
    private void setUpList(){
        adapter = new ContactPickerAdapter(getContext(), contacts, false);

        // The pinned section headers take the theme's window background colour.
        int backgroundColor = getResources().getColor(resolveThemeAttribute(getActivity(), android.R.attr.colorBackground));
        adapter.setHeaderColor(backgroundColor);
        adapter.setHeaderTextColor(getResources().getColor(R.color.header_text_color));
        listView.setAdapter(adapter);
        // A list view holds one scroll listener, so this one is replaced further down by a wrapper
        // that forwards to the adapter.
        listView.setOnScrollListener(adapter);
        listView.initHeaders();
        listView.setEnableHeaderTransparencyChanges(false);

        // false loads frequents for page 0, and true loads all contacts for the other pages.
        // Without permission no task starts and the list keeps its current contents.
        if (page == 0) {
            if (PermissionUtils.hasReadContactsPermission(getContext()))
                new ContactLoadTask().execute(false);
        } else {
            if (PermissionUtils.hasReadContactsPermission(getContext()))
                new ContactLoadTask().execute(true);
        }


        // The value the adapter reports is forwarded unchanged; the list's own row clicks below do
        // nothing.
        adapter.setOnContactClickListener(new ContactPickerAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(String id) {

                if (listener != null) listener.onContactSelected(id);


            }
        });
        listView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                    }
                });

        // Any scroll state change hides the keyboard of the compose screen. The adapter still gets
        // every scroll, so the pinned headers follow.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                adapter.onScrollStateChanged(view, scrollState);
                SystemUtil.hideKeyboard(getContext(), view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                adapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

    }



    /**
     * If permission is already held, the list is built at once. Otherwise the system dialog is
     * shown with request code 88, and the answer arrives in onRequestPermissionsResult, which does
     * not check that code.
     */
    private void requestContactPermission() {
        if (PermissionUtils.hasPermissions(getActivity(),
                ContactPermissions.PERMISSIONS)) {
            AnalyticsTracker.logEvent(getActivity(), "frag_empty_contact_allow");
            setUpList();
        } else {
            AnalyticsTracker.logEvent(getActivity(), "frag_empty_contact_no");
            requestPermissions(ContactPermissions.PERMISSIONS,
                    88);
        }
    }

    private void showPermissionDenied() {
        AppSettingsHelper.openAppSettings(getActivity());
    }

    /**
     * The page number goes into the arguments, but the listener is held only in a field, so an
     * instance the system recreates from its arguments has no listener and its clicks are dropped.
     */
    public static ContactListFragment newInstance(int page, ContactSelectListener listener) {
        Bundle args = new Bundle();
        args.putInt("args_page", page);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(ContactSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the host activity's repermission flag, which onResume checks, before asking again.
     * The host must be a ComposeMessageActivity or the cast fails.
     */
    @Override
    public void onActionClicked() {
        ((ComposeMessageActivity)getActivity()).repermission = false;
        requestContactPermission();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance; an instance built without them has null
        // arguments here.
        page = getArguments().getInt("args_page");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // pager.
        View view = inflater.inflate(R.layout.fragment_contact_list_layout, null);
        emptyView = (EmptyContentView)view.findViewById(R.id.empty_list_view);
        listView = (PinnedListView)view.findViewById(R.id.contact_list);

        // Only the all-contacts page offers the add-contact action, and only while permission is
        // missing; onResume hides that action once permission is granted.
        if(page == 0){
            emptyView.setImage(R.drawable.bg_message_frequents);
            emptyView.setDescription(R.string.frequents_empty);
        }else{
            emptyView.setImage(R.drawable.bg_message_contacts);
            emptyView.setDescription(R.string.all_contacts_empty);

            if (!PermissionUtils.hasReadContactsPermission(getContext())) {
                emptyView.setActionLabel(R.string.all_contacts_empty_add_contact_action);
                emptyView.getmActionView().setBackground(getResources().getDrawable(R.drawable.btn_green_small_circle_selector));
                emptyView.getmActionView().setTextColor(getResources().getColor(R.color.white));
            }
        }

        emptyView.setActionClickedListener(this);

        // Building the list here, before the view is returned, means the adapter exists once this
        // page has a view.
        setUpList();

        return view;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        handlePermissionResult(requestCode, permissions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for permission only while it is missing and the activity's repermission flag is
        // false. Otherwise it reloads when nothing has been loaded yet; for example, after
        // permission is granted in settings the user returns with an empty list and setUpList
        // starts the load.
        if (!PermissionUtils.hasReadContactsPermission(getContext()) && !((ComposeMessageActivity)getActivity()).repermission) {
            requestContactPermission();
        }else{
            if(contacts.size()<=0){
                setUpList();
            }
            if(PermissionUtils.hasReadContactsPermission(getContext())){
                emptyView.getmActionView().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getPageName() {
        // The page is named by the fragment's tag.
        return getTag();
    }


    /**
     * The Boolean argument selects the source (true for all contacts, false for frequents).
     * doInBackground loads and sorts off the main thread, and onPostExecute publishes the result
     * on it.
     */
    class ContactLoadTask extends AsyncTask<Boolean, Integer, ArrayList<ExcludedContact>> {


        /**
         * Sorts in place and returns the same list. First letters are compared without regard to
         * case, and an empty or null name counts as a space, so it sorts before letters. Ties fall
         * back to a case-sensitive full comparison: "bob" vs "Alice" gives 'B'-'A' = 1, so Alice
         * comes first, and "anna" vs "Anna" gives 'a'-'A' = 32, so Anna comes first.
         */
        private ArrayList<ExcludedContact> sortContacts(ArrayList<ExcludedContact> contactList)
        {
            Collections.sort(contactList, new Comparator<ExcludedContact>()
            {
                @Override
                public int compare(ExcludedContact lhs, ExcludedContact rhs) {
                    char lhsFirstLetter = TextUtils.isEmpty(lhs.name) ? ' ' : lhs.name.charAt(0);
                    char rhsFirstLetter = TextUtils.isEmpty(rhs.name) ? ' ' : rhs.name.charAt(0);
                    int flag = Character.toUpperCase(lhsFirstLetter) - Character.toUpperCase(rhsFirstLetter);
                    return flag == 0 && lhs.name !=null && rhs.name !=null ? lhs.name.compareTo(rhs.name) : flag;
                }
            });
            return contactList;
        }

        @Override
        protected ArrayList<ExcludedContact> doInBackground(Boolean... booleans) {

            // A first argument must be passed to execute; without one, reading it throws.
            if (booleans[0]) {
                ArrayList<ExcludedContact> contactBeans = loadAllContacts(getContext());
                sortContacts(contactBeans);
                return contactBeans;
            } else {
                ArrayList<ExcludedContact> contactBeans = loadFrequentContacts(getContext());
                sortContacts(contactBeans);
                return contactBeans;
            }
        }

        /**
         * Returns an empty list when the context is null, permission is missing, or the cursor is
         * null or empty. Otherwise it runs one phone query per contact and makes one entry per
         * number. Entries with an empty name or number are skipped, and all whitespace is
         * stripped, so "+1 555 0100" becomes "+15550100".
         */
        public ArrayList<ExcludedContact> loadAllContacts(Context mContext) {
            ArrayList<ExcludedContact> contactBeans = new ArrayList<>();
            ArrayList<String> mContactsNameList=new ArrayList<>();
            ArrayList<String> mContactNumList=new ArrayList<>();
            if (mContext == null) return contactBeans;

            ContentResolver cr = mContext.getContentResolver();

            Cursor cur = PermissionUtils.hasReadContactsPermission(mContext) ? cr.query(ContactsContract.Contacts.CONTENT_URI,
                    ContactListAdapter.ContactQuery.CONTACT_PROJECTION_PRIMARY, null, null, null) : null;
            if(null != cur && cur.moveToFirst()) {
                String id;
                String name=null;
                String photo=null;
                do {
                    id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    photo = cur.getString(cur
                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                    while (null != pCur && pCur.moveToNext()) {
                        final String number = CursorUtils.getString(pCur, ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                            ExcludedContact contactBean = new ExcludedContact();
                            contactBean.name = name;
                            contactBean.number = number.replaceAll("\\s*","");
                            contactBean.photoUri = photo;

                            buildContactUri(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)), cur);
                            // skip numbers already added
                            boolean bContainsContact=false;
                            // A stripped number already kept, from this contact or an earlier one,
                            // is dropped. The first contact in provider order keeps a shared
                            // number, since the dedup happens before sorting.
                            if(mContactNumList.size()>0){
                                int index=mContactNumList.indexOf(contactBean.number);
                                if(index!= -1 && TextUtils.equals(mContactNumList.get(index), contactBean.number)){
                                    bContainsContact=true;
                                }
                            }
                            if(!bContainsContact) {
                                mContactsNameList.add(name);
                                mContactNumList.add(contactBean.number);
                                contactBeans.add(contactBean);
                            }
                        }
                    }
                    if(null != pCur){
                        pCur.close();
                    }

                } while(cur.moveToNext());
                cur.close();
            }

            return contactBeans;
        }

        /**
         * Builds a contact lookup URI from the cursor's current row, taking column 0 as the
         * contact id and column 6 as the lookup key, so it depends on the projection's column
         * order. A directory id other than the default directory is added as a query parameter.
         */
        public Uri buildContactUri(long directoryId,Cursor cursor ) {
            Uri uri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0),
                            cursor.getString(6));
            if (uri != null && directoryId != ContactsContract.Directory.DEFAULT)
                uri = uri.buildUpon().appendQueryParameter
                        (ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId)).build();

            return uri;
        }

        /**
         * Same rules as loadAllContacts, including whitespace stripping and first-wins number
         * dedup, but the contacts come from the strequent view (starred and frequently contacted)
         * and a null resolver also yields an empty list.
         */
        public ArrayList<ExcludedContact> loadFrequentContacts(Context context) {
            ArrayList<ExcludedContact> contacts = new ArrayList<>();
            ArrayList<String> mContactsNameList=new ArrayList<>();
            ArrayList<String> mContactNumList=new ArrayList<>();

            if (context == null) return contacts;

            ContentResolver resolver = context.getContentResolver();

            Cursor cur =PermissionUtils.hasReadContactsPermission(context) && resolver!=null ? resolver.query(ContactsContract.Contacts.CONTENT_STREQUENT_URI,
                    ContactListAdapter.ContactQuery.CONTACT_PROJECTION_PRIMARY, null, null, null) : null;
            if (null != cur && cur.moveToFirst()) {
                String id;
                String name=null;
                String photo = null;
                do {
                    id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    photo = cur.getString(cur
                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    Cursor pCur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null,
                            null
                    );
                    while (null != pCur && pCur.moveToNext()) {
                        final String number = CursorUtils.getString(pCur, ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(name)) {
                            ExcludedContact contactBean = new ExcludedContact();
                            contactBean.name = name;
                            contactBean.number = number.replaceAll("\\s*","");
                            contactBean.photoUri = photo;

                            buildContactUri(cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)), cur);
                            // skip numbers already added
                            boolean bContainsContact=false;
                            if(mContactNumList.size()>0){
                                int index=mContactNumList.indexOf(contactBean.number);
                                if(index!= -1 && TextUtils.equals(mContactNumList.get(index), contactBean.number)){
                                    bContainsContact=true;
                                }
                            }
                            if(!bContainsContact) {
                                mContactsNameList.add(name);
                                mContactNumList.add(contactBean.number);
                                contacts.add(contactBean);
                            }
                        }
                    }
                    if (pCur != null)
                        pCur.close();
                } while (cur.moveToNext());
                cur.close();
            }

            return contacts;
        }

        /**
         * Refills the fragment's list in place instead of swapping the reference, so setUpList's
         * next adapter sees the same object. The result goes to the adapter present at completion,
         * which is the latest one setUpList built. With no contacts, the list view is hidden.
         */
        @Override
        protected void onPostExecute(ArrayList<ExcludedContact> contacts) {
            super.onPostExecute(contacts);

            ContactListFragment.this.contacts.clear();
            ContactListFragment.this.contacts.addAll(contacts);
            adapter.setContacts(ContactListFragment.this.contacts);
            if(ContactListFragment.this.contacts.size()>0){
                listView.setVisibility(View.VISIBLE);
            }else {
                listView.setVisibility(View.GONE);
            }
        }
    }
}
