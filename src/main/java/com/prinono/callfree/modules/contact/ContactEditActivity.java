/*
 * Shows or edits one contact, starting from the id, numbers, name and mode passed in createIntent.
 * For a saved contact it reloads the numbers from the phone's contacts. showMode switches between
 * a read-only adapter and an EditableNumberAdapter, and it toggles the menu between Edit and Save.
 * Saving needs contact read and write permission. It goes through ContactsDbHelper: update for a
 * saved contact in edit mode, add otherwise. The screen closes only when the helper returns a
 * positive id.
 */
package com.prinono.callfree.modules.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.calllog.ContactsDbHelper;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contact.detail.ContactNumberAdapter;
import com.prinono.callfree.modules.contact.detail.EditableNumberAdapter;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

/**
 * Shows a contact's name and numbers with call and text buttons (mode 0), edits a saved contact
 * (mode 1) or adds a new one (mode 2) in the phone's contacts. A save returns RESULT_OK with the
 * first number under "address".
 */
public class ContactEditActivity extends BaseActivity {

    public static final int MODE_VIEW = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_ADD = 2;

    /**
     * Zero means the contact is not saved in the phone yet, which sends Edit to add mode and Save
     * to addContact.
     */
    private int contactId;
    private int mode;
    private ArrayList<String> numbers;
    private EditText nameView;
    private ListView numberList;
    private View addNumberButton;
    private EditableNumberAdapter editableAdapter;

    /**
     * The extra keys set here are the ones onCreate reads back, so the two must stay in step.
     */
    public static Intent createIntent(Context context, int contactId, ArrayList<String> numbers, String name, int mode) {
        Intent intent = new Intent(context, ContactEditActivity.class);
        intent.putExtra("contact_id", contactId);
        intent.putStringArrayListExtra("numbers", numbers);
        intent.putExtra("name", name);
        intent.putExtra("mode", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_edit);
        Intent intent = getIntent();
        contactId = intent.getIntExtra("contact_id", 0);
        // A missing mode opens the read-only view.
        mode = intent.getIntExtra("mode", MODE_VIEW);
        numbers = intent.getStringArrayListExtra("numbers");
        // A missing numbers extra becomes an empty list, so the adapters never get null.
        if (numbers == null) {
            numbers = new ArrayList<>();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameView = (EditText) findViewById(R.id.contact_edit_name);
        nameView.setText(intent.getStringExtra("name"));
        numberList = (ListView) findViewById(R.id.contact_edit_numbers);
        addNumberButton = findViewById(R.id.contact_edit_add_number);
        addNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is only visible while editing, and only then does editableAdapter
                // exist.
                editableAdapter.getNumbers().add("");
                editableAdapter.notifyDataSetChanged();
            }
        });

        // A saved contact shows the numbers the phone has for it now.
        if (contactId > 0 && PermissionUtils.hasReadContactsPermission(this)) {
            ArrayList<String> phones = ContactsDbHelper.getContactPhones(contactId, getContentResolver());
            // If the phone returns no numbers, the numbers passed in the intent are kept.
            if (!phones.isEmpty()) {
                numbers = phones;
            }
        }
        showMode(mode);
    }

    private void showMode(int newMode) {
        mode = newMode;
        boolean editing = mode != MODE_VIEW;
        nameView.setEnabled(editing);
        addNumberButton.setVisibility(editing ? View.VISIBLE : View.GONE);
        if (editing) {
            // The editable adapter gets a copy, so edits stay in the adapter until a save and do
            // not change numbers.
            editableAdapter = new EditableNumberAdapter(this, new ArrayList<>(numbers));
            numberList.setAdapter(editableAdapter);
        } else {
            numberList.setAdapter(new ContactNumberAdapter(this, numbers));
        }
        getSupportActionBar().setTitle(mode == MODE_ADD ? R.string.contact_add_title
                : mode == MODE_EDIT ? R.string.contact_edit_title : R.string.contact_detail_title);
        // Rebuilding the menu runs onPrepareOptionsMenu, which swaps Save and Edit for the new
        // mode.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.contact_edit_save).setVisible(mode != MODE_VIEW);
        menu.findItem(R.id.contact_edit_edit).setVisible(mode == MODE_VIEW);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.contact_edit_edit) {
            // An unsaved contact (id 0) cannot be updated, so Edit opens the add form instead.
            showMode(contactId > 0 ? MODE_EDIT : MODE_ADD);
            return true;
        } else if (id == R.id.contact_edit_save) {
            // save only runs once both read and write contact permissions are granted. A denial
            // shows the failure toast and keeps the screen open.
            performCodeWithPermission(new PermissionCallback() {
                @Override
                public void onGranted() {
                    save();
                }

                @Override
                public void onDenied() {
                    ToastHelper.makeText(ContactEditActivity.this, getString(R.string.add_contact_fail_prompt),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinished() {
                }
            }, ContactPermissions.CONTACTS_PERMISSIONS);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blank numbers are dropped; a contact needs a name or a number.
     */
    private void save() {
        String name = nameView.getText().toString().trim();
        ArrayList<String> newNumbers = new ArrayList<>();
        // Save is only offered while editing, so editableAdapter is set here. For example, the
        // fields "  ", " 555 " become [555].
        for (String number : editableAdapter.getNumbers()) {
            if (!TextUtils.isEmpty(number.trim())) {
                newNumbers.add(number.trim());
            }
        }
        // With neither a name nor a number, nothing is saved and the screen stays open.
        if (TextUtils.isEmpty(name) && newNumbers.isEmpty()) {
            ToastHelper.makeText(this, getString(R.string.contact_edit_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        long savedId;
        // Only edit mode with a real id updates; any other case adds a new contact.
        if (mode == MODE_EDIT && contactId > 0) {
            savedId = ContactsDbHelper.updateContact(this, contactId, getContentResolver(), newNumbers, name);
            if (savedId <= 0) {
                ToastHelper.makeText(this, getString(R.string.add_contact_fail_prompt), Toast.LENGTH_SHORT).show();
            }
        } else {
            // addContact shows its own failure message.
            savedId = ContactsDbHelper.addContact(this, getContentResolver(), newNumbers, name);
        }
        // A failed save leaves the activity open with no result set.
        if (savedId > 0) {
            Intent data = new Intent();
            if (!newNumbers.isEmpty()) {
                // The first kept number is returned as address. A name-only contact returns no
                // address extra.
                data.putExtra("address", newNumbers.get(0));
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
