package com.prinono.callfree.modules.msg.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.contact.ContactEditActivity;
import com.prinono.callfree.modules.msg.activity.ComposeMessageActivity;
import com.prinono.callfree.modules.sms.data.Contact;
import com.prinono.callfree.modules.sms.data.ContactList;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

/**
 * The compose screen's toolbar: its title (the recipients, or the selection count while
 * selecting messages) and which compose_menu items show in each mode: normal (call, contact,
 * delete conversation), edit (message actions for the selection) and empty (a new message).
 */
public class ComposeOptionsMenu {

    private final Activity activity;
    private ContactPermissions.ItemMode itemMode = ContactPermissions.ItemMode.normal;
    private ComposeMessageActivity.MessageActionState actionState;
    private int selectionCount;
    private ContactList recipients = new ContactList();
    private String title;

    public ComposeOptionsMenu(Activity activity) {
        this.activity = activity;
    }

    public void onCreateMenu(Menu menu) {
        onPrepareMenu(menu);
    }

    public void onPrepareMenu(Menu menu) {
        boolean edit = itemMode == ContactPermissions.ItemMode.edit;
        boolean normal = itemMode == ContactPermissions.ItemMode.normal;
        boolean single = recipients.size() == 1 && !recipients.hasEmptyEntry();
        Contact contact = single ? recipients.get(0) : null;
        boolean one = edit && selectionCount == 1;
        boolean locked = actionState != null && actionState.locked;

        show(menu, R.id.compose_toolbar_call, !edit && single);
        show(menu, R.id.compose_toolbar_view_contact, normal && contact != null && contact.hasContactId());
        show(menu, R.id.compose_toolbar_add_to_contact, normal && contact != null && !contact.hasContactId()
                && !contact.isHidden());
        show(menu, R.id.compose_toolbar_delete_conversation, normal);
        show(menu, R.id.compose_toolbar_select, edit);
        show(menu, R.id.compose_toolbar_delete_item, edit && selectionCount > 0);
        show(menu, R.id.compose_toolbar_copy_text, one);
        show(menu, R.id.compose_toolbar_forward_item, one);
        show(menu, R.id.compose_toolbar_item_info, one);
        show(menu, R.id.compose_toolbar_lock, one && !locked);
        show(menu, R.id.compose_toolbar_unlock, one && locked);

        MenuItem add = menu.findItem(R.id.compose_toolbar_add_to_contact);
        if (add != null && contact != null) {
            ArrayList<String> numbers = new ArrayList<>();
            numbers.add(contact.getNumber());
            Intent intent = ContactEditActivity.createIntent(activity, 0, numbers, "", 2);
            add.setIntent(intent);
        }
        updateTitle();
    }

    private static void show(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /** Called after the screen handled an item: the menu is rebuilt for the new state. */
    public void onMenuItemSelected(MenuItem item) {
        activity.invalidateOptionsMenu();
    }

    public void setActionState(ComposeMessageActivity.MessageActionState state) {
        actionState = state;
        activity.invalidateOptionsMenu();
    }

    public void setSelectionCount(int count) {
        selectionCount = count;
        updateTitle();
        activity.invalidateOptionsMenu();
    }

    public ContactPermissions.ItemMode getItemMode() {
        return itemMode;
    }

    public void setItemMode(ContactPermissions.ItemMode mode) {
        itemMode = mode;
        if (mode != ContactPermissions.ItemMode.edit) {
            selectionCount = 0;
            actionState = null;
        }
        updateTitle();
        activity.invalidateOptionsMenu();
    }

    /** The title becomes the recipients' names. */
    public void setRecipients(ContactList list) {
        recipients = list == null ? new ContactList() : list;
        title = recipients.formatNames(", ");
        updateTitle();
        activity.invalidateOptionsMenu();
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    private void updateTitle() {
        if (itemMode == ContactPermissions.ItemMode.edit) {
            activity.setTitle(activity.getString(R.string.compose_selected_count, selectionCount));
        } else if (title != null) {
            activity.setTitle(title);
        }
    }

    /** Leaves selection mode first: false when it did, true when the screen may close. */
    public boolean canExit() {
        if (itemMode == ContactPermissions.ItemMode.edit) {
            setItemMode(ContactPermissions.ItemMode.normal);
            return false;
        }
        return true;
    }
}
