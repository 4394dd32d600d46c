/*
 * Hosts the call-recording lists in two tabs, all recordings and favorites, and drives them from
 * the toolbar through local broadcasts rather than direct calls. Each broadcast picks its all or
 * fav action from the static AllRecordListFragment.sActive flag, which onCreateOptionsMenu sets
 * from the current page. Edit mode, tracked by inEditMode and selectAll, swaps the navigation
 * icon, title and menu items, and makes the navigation button a select-all toggle. Menu items
 * exist only after onCreateOptionsMenu, and menuEnabled, set through setMenuEnabled, decides
 * whether edit and search show.
 */
package com.prinono.callfree.modules.record;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.event.EditMenuRecordAll;
import com.prinono.callfree.modules.player.PlayerController;
import com.prinono.callfree.modules.record.fragment.AllRecordListFragment;
import com.prinono.callfree.modules.record.fragment.RecordListFragment;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordVoiceListActivity extends AppCompatActivity {
    private List<String> tabTitles = new ArrayList<>();
    private List<Fragment> tabFragments = new ArrayList<>();
    private PlayerController player;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private MenuItem editMenuItem;
    private MenuItem closeMenuItem;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * While true, the next navigation tap selects everything and the crop icon shows. While false,
     * the check-box icon shows.
     */
    private boolean selectAll = true;
    private boolean inEditMode = false;
    /**
     * Starts false, so edit and search stay hidden until setMenuEnabled(true) rebuilds the menu.
     */
    private boolean menuEnabled = false;

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.record_calls);

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside edit mode the button closes the screen, and inside it flips the
                // selection. For example, with selectAll true it sends the select-all action,
                // becomes false and shows the check-box icon.
                if (!inEditMode) {
                    hideKeyboard();
                    finish();
                } else {
                    selectAll = toggleSelectAll();
                    toolbar.setNavigationIcon(selectAll ? R.drawable.ic_recordings_crop_white : R.drawable.ic_check_box_white);
                }
            }
        });
    }

    private void requestStoragePermission() {
        // onRequestPermissionsResult doesn't check request code 88 and reacts to any result.
        if (!PermissionUtils.hasGroupIPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    ContactPermissions.permissions,
                    88);
        }
    }

    private void initTabs() {
        tabTitles.add("ALL");
        tabTitles.add("FAVORITES");

        tabFragments.add(new AllRecordListFragment());
        tabFragments.add(new RecordListFragment());

        // The first tab shows first, so broadcasts start aimed at the all list, and opening the
        // screen clears the stored new_recording flag.
        AllRecordListFragment.sActive = true;
        SettingsStore.getInstance().putBoolean("new_recording", false);
    }

    private void initViewPager() {
        tabLayout = findViewById(R.id.record_voice_tab_flag);
        viewPager = findViewById(R.id.record_voice_viewpager_flag);
        final FragmentManager fm = getSupportFragmentManager();
        // A limit equal to the tab count, here 2, keeps both pages alive while switching tabs.
        viewPager.setOffscreenPageLimit(tabFragments.size());
        viewPager.setAdapter(new FragmentPagerAdapter(fm) {
            @Override
            public int getCount() {
                return tabFragments != null ? tabFragments.size() : 0;
            }

            @Override
            public Fragment getItem(int position) {
                return tabFragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles.get(position);
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }

    private void openAppSettings() {
        AppSettingsHelper.openAppSettings(this);
    }

    private void checkPermissionResult(String[] permissions) {
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            openAppSettings();
        }
    }

    /**
     * Page 1 is the favorites tab, and any other position addresses the all list.
     */
    private void cancelEdit(int position) {
        exitEditMode();
        if (position != 1) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.record.edit.all.cancel"));
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.record.edit.fav.cancel"));
        }
    }

    private void startEdit() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                AllRecordListFragment.sActive ? "com.record.edit.all" : "com.record.edit.fav"));
    }

    /**
     * Returns the new value, which the navigation handler uses to pick the icon.
     */
    private boolean toggleSelectAll() {
        if (selectAll) {
            selectAll = false;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    AllRecordListFragment.sActive ? "com.record.edit.select.all" : "com.record.edit.select.all.fav"));
        } else {
            selectAll = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    AllRecordListFragment.sActive ? "com.record.edit.cancel.select.all" : "com.record.edit.cancel.select.all.fav"));
        }
        return selectAll;
    }

    /**
     * Needs the menu items from onCreateOptionsMenu. Search is hidden in edit mode and shown again
     * on leaving it.
     */
    private void toggleEditMode() {
        inEditMode = !inEditMode;
        editMenuItem.setVisible(!inEditMode);
        closeMenuItem.setVisible(inEditMode);
        if (inEditMode) {
            toolbar.setNavigationIcon(R.drawable.ic_recordings_crop_white);
            toolbar.setTitle(R.string.all);
            searchMenuItem.setVisible(false);
            searchView.setVisibility(View.GONE);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_nav_back);
            toolbar.setTitle(R.string.record_calls);
            searchMenuItem.setVisible(true);
            searchView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditMenuRecord(EditMenuRecordAll editMenuRecordAll) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.record_menu, menu);
        editMenuItem = menu.findItem(R.id.menu_edit);
        closeMenuItem = menu.findItem(R.id.menu_close);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        editMenuItem.setVisible(true);
        searchMenuItem.setVisible(true);
        closeMenuItem.setVisible(false);
        searchView.setVisibility(View.VISIBLE);
        initSearchView();
        // This runs again after each invalidateOptionsMenu, so rebuilding the menu resyncs sActive
        // with the visible page and cancels edit mode on that list. It relies on viewPager, which
        // onCreate has already set.
        AllRecordListFragment.sActive = viewPager.getCurrentItem() != 1;
        cancelEdit(viewPager.getCurrentItem());
        // Applied after the defaults above, so a disabled menu never shows edit or search.
        if (!menuEnabled) {
            editMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void initSearchView() {
        setSearchTextSize(searchView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search pauses playback, hides the current record's play controls and
                // hides edit until the search view closes.
                PlayerController controller = PlayerController.getInstance(getBaseContext());
                if (controller.isPlaying()) {
                    controller.pause2();
                }
                RecordInfo record = player.getCurrentRecord();
                if (record != null) {
                    record.play_show.set(false);
                }
                editMenuItem.setVisible(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                editMenuItem.setVisible(true);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only a submitted query is broadcast, and typing alone sends nothing. Returning
                // false keeps the SearchView's default submit handling.
                sendSearch(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
    }

    private void sendSearch(String s) {
        if (s != null) {
            Intent intent = new Intent(AllRecordListFragment.sActive ?
                    "com.record.search.all" : "com.record.search.fav");
            intent.putExtra("searchKey", s);
            LocalBroadcastManager.getInstance(RecordVoiceListActivity.this).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_edit:
                // Edit sends the start broadcast before switching the toolbar. Close switches the
                // toolbar first and then sends the cancel broadcast. Both do nothing while the
                // menu is disabled.
                if (menuEnabled) {
                    startEdit();
                    toggleEditMode();
                }
                break;
            case R.id.menu_close:
                if (menuEnabled) {
                    toggleEditMode();
                    cancelEditBroadcast();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice_list);
        requestStoragePermission();
        initToolbar();
        initTabs();
        initViewPager();
        EventBus.getDefault().register(this);
        player = PlayerController.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Checks the current grant state rather than grantResults. If any requested permission is
        // still missing, the app's system settings page opens.
        checkPermissionResult(permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does nothing outside edit mode, and leaves searchView visibility as it is.
     */
    public void exitEditMode() {
        if (inEditMode) {
            toolbar.setNavigationIcon(R.drawable.ic_nav_back);
            toolbar.setTitle(R.string.record_calls);
            editMenuItem.setVisible(true);
            searchMenuItem.setVisible(true);
            closeMenuItem.setVisible(false);
            inEditMode = false;
        }
    }

    private void cancelEditBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                AllRecordListFragment.sActive ? "com.record.edit.all.cancel" : "com.record.edit.fav.cancel"));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void setSearchTextSize(SearchView searchView) {
        // Finds the query text field inside the SearchView and sets it to 14sp.
        TextView tv = searchView.findViewById(org.litepal.R.id.search_src_text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    }

    /**
     * Ignored until the menu exists. Otherwise it stores the flag, and invalidateOptionsMenu
     * rebuilds the menu, which applies the flag and also cancels edit mode.
     */
    public void setMenuEnabled(boolean b) {
        if (editMenuItem != null && searchMenuItem != null) {
            if (b) {
                menuEnabled = true;
            } else {
                menuEnabled = false;
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * b true leaves the toolbar as it is after a select-all tap, with selectAll false and the
     * check-box icon. b false restores selectAll true and the crop icon.
     */
    public void setSelectAllState(boolean b) {
        selectAll = !b;
        toolbar.setNavigationIcon(!b ? R.drawable.ic_recordings_crop_white : R.drawable.ic_check_box_white);
    }
}
