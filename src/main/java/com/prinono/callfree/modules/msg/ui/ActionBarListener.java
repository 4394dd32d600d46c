package com.prinono.callfree.modules.msg.ui;

import android.view.Menu;

import com.prinono.callfree.modules.ads.ContactPermissions;

/**
 * The action bar of a message list screen, as the screen drives it.
 */
public interface ActionBarListener {
    void onCreateMenu(Menu menu);

    void onPrepareMenu(Menu menu);

    ContactPermissions.ItemMode getItemMode();

    void setItemMode(ContactPermissions.ItemMode mode);

    boolean isSelectionLocked();

    void setSubtitle(String subtitle);
}
