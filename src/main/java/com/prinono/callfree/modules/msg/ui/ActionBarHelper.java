package com.prinono.callfree.modules.msg.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.prinono.callfree.modules.ads.ContactPermissions;
import com.textfun.text.free.call.R;

/**
 * The action bar of the notices screen (push_list_menu): back arrow, the thread as subtitle, and
 * the select-all / delete items while messages are being selected.
 */
public class ActionBarHelper implements ActionBarListener {

    private final Activity activity;
    private ContactPermissions.ItemMode itemMode = ContactPermissions.ItemMode.normal;
    private boolean selectionLocked;

    public ActionBarHelper(Activity activity) {
        this.activity = activity;
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private ActionBar getActionBar() {
        if (activity instanceof AppCompatActivity) {
            return ((AppCompatActivity) activity).getSupportActionBar();
        }
        return null;
    }

    @Override
    public void onCreateMenu(Menu menu) {
        onPrepareMenu(menu);
    }

    @Override
    public void onPrepareMenu(Menu menu) {
        boolean edit = itemMode == ContactPermissions.ItemMode.edit;
        MenuItem select = menu.findItem(R.id.push_menu_select_item);
        if (select != null) {
            select.setVisible(edit);
        }
        MenuItem delete = menu.findItem(R.id.push_menu_delete_item);
        if (delete != null) {
            delete.setVisible(edit);
        }
    }

    @Override
    public ContactPermissions.ItemMode getItemMode() {
        return itemMode;
    }

    @Override
    public void setItemMode(ContactPermissions.ItemMode mode) {
        itemMode = mode;
        activity.invalidateOptionsMenu();
    }

    /** While locked, the selection survives actions that would otherwise end it. */
    @Override
    public boolean isSelectionLocked() {
        return selectionLocked;
    }

    public void setSelectionLocked(boolean locked) {
        selectionLocked = locked;
    }

    @Override
    public void setSubtitle(String subtitle) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setSubtitle(subtitle);
        }
    }
}
