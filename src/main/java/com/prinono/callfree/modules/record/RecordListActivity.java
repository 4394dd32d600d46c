/*
 * Shows the current user's call recordings, merges the locally stored list with one fetched from a
 * server, and lets the user play, search, rename, share and delete entries. onCreate loads local
 * records through RecordInfoManager and then calls fetchRecordList. The response is parsed in the
 * HTTP callback and passed through RecordListHandler to mergeRecordLists. That method saves any
 * unseen records and reloads the list from storage. Deleting runs confirmDelete, then a signed
 * server call, then handleDeleteResponse, which removes files, list entries and stored rows. The
 * activity and its inner RecordAdapter share the records list, the editMode flag and the
 * PlayerController instance, whose events drive a once-per-second progress loop.
 */
package com.prinono.callfree.modules.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import com.prinono.callfree.util.Logger2;
import app.util.TextUtil;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.binding.RecordActivityBinding;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.dialog.BaseDialog;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.entity.RecordInfos;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.player.MessageDispatcher;
import com.prinono.callfree.modules.player.PlayerController;
import com.prinono.callfree.modules.player.PlayerEventListener;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.FileSizeUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.R;

public class RecordListActivity extends BaseActivity {
    /**
     * What-codes for RecordListHandler. HANDLE_MERGE_LIST is posted after a server list parses
     * with at least one record. HANDLE_UI_DELETE_SUCC is posted after the server confirms a
     * delete.
     */
    private static final int HANDLE_MERGE_LIST = 1;
    private static final int HANDLE_UI_DELETE_SUCC = 2;
    private RecordAdapter adapter;
    /**
     * Records the screen works on: search, edit mode and delete all act on this list. The adapter
     * copies the same RecordInfo objects into its own list in setRecords. Flag changes on a record
     * therefore reach the rows directly, but adding or removing entries here shows only after
     * setRecords.
     */
    private List<RecordInfo> records = new ArrayList<>();
    /**
     * Cleared and refilled by parseRecordList with each non-empty server response. Only
     * mergeRecordLists reads it.
     */
    private List<RecordInfo> fetchedRecords = new ArrayList<>();
    private Dialog loadingDialog;
    /**
     * True while the list is in multi-select mode. It is toggled by the edit and close menu items
     * and cleared by exitEditMode. Row clicks read it to decide between toggling a checkbox and
     * handling playback.
     */
    private boolean editMode;
    /**
     * Client for both server calls. onDestroy cancels any of its requests still tied to this
     * activity.
     */
    private RequestSigner httpClient;
    private RecordListHandler handler;
    private RecordActivityBinding binding;
    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * Rebuilt on every showEditNoteDialog call. Its button callbacks dismiss through this field
     * and read the text from noteEditText.
     */
    private CustomDialog editNoteDialog;
    private EditText noteEditText;
    /**
     * Kept so that confirmDelete can refuse to open a second confirmation while one is showing,
     * and so that onDestroy can dismiss it.
     */
    private CustomDialog deleteConfirmDialog;
    /**
     * Player shared by the activity and the adapter. Its current record decides whether a tap
     * resumes the loaded recording or opens a different one.
     */
    private PlayerController audioPlayer;
    /**
     * Both menu items are assigned in onCreateOptionsMenu. exitEditMode and onOptionsItemSelected
     * change their visibility, so the options menu must exist before those run.
     */
    private MenuItem editMenuItem;
    private MenuItem closeMenuItem;

    /**
     * Dismisses only when the dialog is showing, and prints any exception instead of throwing.
     * HTTP callbacks can arrive after the activity's window is gone, and dismiss can then throw.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Finds the query field inside the SearchView by its search_src_text id and sets its text to
     * 14 sp. setupSearch calls this each time the options menu is built.
     */
    public static void setSearchTextSize(SearchView searchView) {
        TextView textView = searchView.findViewById(R.id.search_src_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Shows the empty view when records is null or empty, and the list otherwise. It must run
     * after every change to records, because the two views are never switched anywhere else.
     */
    private void updateEmptyView() {
        if (records != null && records.size() > 0) {
            binding.emptyView.setVisibility(View.GONE);
            binding.recordList.setVisibility(View.VISIBLE);
        } else {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.recordList.setVisibility(View.GONE);
        }
    }

    /**
     * Runs from the success callback of deleteRecords. Nothing changes unless the JSON field
     * "result" is true. For example, {"result":true} with two selected records removes both audio
     * files and both list entries, then clears their stored rows. {"result":false}, a missing key
     * or unparsable text leaves files, list and storage unchanged, because the exception is
     * caught.
     */
    private void handleDeleteResponse(String response, List<RecordInfo> recordsToDelete) {
        try {
            if (response != null) {
                JSONObject json = new JSONObject(new String(response));
                if (json.optBoolean("result", false)) {
                    for (RecordInfo record : recordsToDelete) {
                        File audioFile = new File(record.generateRecordCompletePath(RecordListActivity.this));
                        if (audioFile.exists()) audioFile.delete();
                        if (records.contains(record)) records.remove(record);
                    }
                    // Posted before the storage delete. The handler later rebinds the adapter from
                    // records, which has already lost the deleted entries at this point.
                    handler.sendEmptyMessage(HANDLE_UI_DELETE_SUCC);
                    RecordInfoManager.getInstance(RecordListActivity.this).deleteRecords(recordsToDelete);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the fetch success callback. The loading dialog shown by fetchRecordList is
     * closed before parsing, so it closes even when the body turns out to be unusable.
     */
    private void handleListResponse(String response) {
        dismissLoadingDialog();
        parseRecordList(response);
    }

    /**
     * Decides from a fresh PermissionUtils check rather than from the grant results. Whatever the
     * request code, the app settings screen opens while the permission group is still missing.
     */
    private void handlePermissionResult(int requestCode, String[] permissions) {
        if (!PermissionUtils.hasGroupIPermission(RecordListActivity.this)) {
            showPermissionRequest();
        }
    }

    /**
     * Gson maps the body onto RecordInfos. fetchedRecords is replaced only when result equals the
     * string "true" and data holds at least one record. An empty list, a false result or any parse
     * exception leaves both lists and the screen as they were.
     */
    private void parseRecordList(String response) {
        if (response != null) {
            try {
                String responseData = new String(response);
                Gson gson = new Gson();
                RecordInfos infos = gson.fromJson(responseData, new TypeToken<RecordInfos>() {
                }.getType());
                if (infos != null && infos.result.equals("true")) {
                    List<RecordInfo> records = infos.data;
                    if (records != null && records.size() > 0) {
                        fetchedRecords.clear();
                        fetchedRecords.addAll(infos.data);
                        // The merge is handed to the handler instead of running here. The handler
                        // was created in onCreate on the main thread, so the adapter and views are
                        // changed on that thread.
                        handler.sendEmptyMessage(HANDLE_MERGE_LIST);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing when fetchedRecords is empty. If local records exist, a fetched record is saved
     * only when no local record has the same CallUUID and belongs to the current user. For
     * example, local A and B with fetched B and C saves only C. With no local records, the whole
     * fetched list is saved. The screen then shows whatever storage returns for the user's uid.
     */
    private void mergeRecordLists() {
        if (fetchedRecords != null && fetchedRecords.size() > 0) {
            if (records != null && records.size() > 0) {
                List<RecordInfo> newRecords = new ArrayList<>();
                CommonUser user = CommonUser.getCurrentUser();
                for (RecordInfo record : fetchedRecords) {
                    boolean isExist = false;
                    for (RecordInfo localRecord : records) {
                        // The inner loop keeps scanning after a match. isExist can only turn true,
                        // so the outcome is the same as stopping at the first match.
                        if (TextUtils.equals(record.CallUUID, localRecord.CallUUID) && TextUtils.equals(localRecord.uid, user.getUid())) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        newRecords.add(record);
                    }
                }
                if (newRecords.size() > 0) {
                    RecordInfoManager.getInstance(RecordListActivity.this).saveRecords(newRecords);
                }
            } else {
                RecordInfoManager.getInstance(RecordListActivity.this).saveRecords(fetchedRecords);
            }
            List<RecordInfo> queryRecords = RecordInfoManager.getInstance(RecordListActivity.this).queryRecords(CommonUser.getCurrentUser().getUid());
            // If storage returns nothing for this uid, the fetched records are shown as they are,
            // so that a successful fetch never leaves the screen empty.
            if (queryRecords.size() == 0) queryRecords.addAll(fetchedRecords);
            if (queryRecords != null) {
                records.clear();
                records.addAll(queryRecords);
                adapter.setRecords(records);
                updateEmptyView();
            }
        }
    }

    /**
     * Builds a JSON array of the call UUIDs of the given records.
     */
    private String buildUuidJson(List<RecordInfo> records) {
        // The order follows the given list and duplicates are kept. CallUUIDs a and b become
        // ["a","b"], and an empty list becomes [].
        List<String> uuidList = new ArrayList<>();
        for (RecordInfo record : records) {
            uuidList.add(record.CallUUID);
        }
        CommonUser user = CommonUser.getCurrentUser();
        return new Gson().toJson(uuidList);
    }

    /**
     * Opening the search field pauses playback and collapses the player row of the loaded record.
     * Filtering runs only when a query is submitted, not while typing. onClose returns false, so
     * the SearchView's own close handling still runs.
     */
    private void setupSearch() {
        setSearchTextSize(searchView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause2();
                }
                RecordInfo current = RecordListActivity.this.audioPlayer.getCurrentRecord();
                if (current != null) current.play_show.set(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterRecords(query);
                // Returning false lets the SearchView carry out its default submit action after
                // the filter has been applied.
                return false;
            }
        });
    }

    /**
     * Needs setContentView to have run already, because it looks the toolbar up by id. Outside
     * edit mode the navigation icon acts as back. Inside edit mode it becomes a select-all switch,
     * and its icon shows which action the next tap will take.
     */
    private void setupToolbar() {
        toolbar = findViewById(com.textfun.text.free.call.R.id.toolbar);
        toolbar.setTitle(com.textfun.text.free.call.R.string.record_calls);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(com.textfun.text.free.call.R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editMode) {
                    CallUtils.toggleKeyboard(RecordListActivity.this);
                    finish();
                } else {
                    // Toggles between selecting all records and clearing the selection
                    boolean checked = true;
                    // checked stays true only if every record is already checked, and also when
                    // records is empty. In that case all records are cleared; otherwise all are
                    // checked. For example, with three records and one checked, checked becomes
                    // false, all three get checked, and the icon changes to ic_check_box_white.
                    for (RecordInfo record : records) {
                        if (!record.checked.get()) {
                            checked = false;
                        }
                    }
                    toolbar.setNavigationIcon(checked ? com.textfun.text.free.call.R.drawable.ic_recordings_crop_white : com.textfun.text.free.call.R.drawable.ic_check_box_white);
                    for (RecordInfo record : records) {
                        if (checked) {
                            record.checked.set(false);
                        } else {
                            record.checked.set(true);
                        }
                    }
                }
            }
        });
    }

    private void showPermissionRequest() {
        AppSettingsHelper.showPermissionSettings(RecordListActivity.this);
    }

    /**
     * Matches a case-sensitive substring of display_nameObserver. For example, the query "Off"
     * keeps "Office" visible and hides "office" and "Home". An empty query shows every record. A
     * record with an empty name keeps whatever gone flag it already had.
     */
    private void filterRecords(String query) {
        if (records != null && records.size() > 0) {
            for (RecordInfo record : records) {
                if (TextUtils.isEmpty(query)) {
                    record.gone.set(false);
                } else {
                    String display_name = record.display_nameObserver.get();
                    if (!TextUtils.isEmpty(display_name)) {
                        record.gone.set(!display_name.contains(query));
                    }
                }
            }
            // Needed because gone is read only in onBindViewHolder, which collapses or restores
            // each row's size.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pauses playback even when there is nothing to delete. A null or empty list opens no dialog.
     * While a confirmation is already showing, further calls return, so repeated taps cannot stack
     * dialogs. Only the positive button calls deleteRecords with the captured list.
     */
    private void confirmDelete(final List<RecordInfo> recordsToDelete) {
        PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause2();
        }
        if (recordsToDelete != null && recordsToDelete.size() > 0) {
            if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
                return;
            }
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setTitle(com.textfun.text.free.call.R.string.delete_record_title);
            // A plain TextView is used as the dialog body. After build it is fetched back and cast
            // to set its text, size and color, so the cast depends on this line.
            builder.setCustomView(new TextView(this));
            builder.setPositiveText(com.textfun.text.free.call.R.string.dialog_ok);
            builder.setPositiveTextColor(com.textfun.text.free.call.R.color.edit_dialog_positive_color);
            builder.setNegativeText(com.textfun.text.free.call.R.string.dialog_cancel);
            builder.setNegativeTextColor(com.textfun.text.free.call.R.color.dialog_text_gray);
            builder.setTitleColor(com.textfun.text.free.call.R.color.text_fun_profile_setting_item_color);
            builder.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onNegative(CustomDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onPositive(CustomDialog dialog) {
                    deleteRecords(recordsToDelete);
                    dialog.dismiss();
                }
            });
            deleteConfirmDialog = builder.build();
            TextView textView = (TextView) deleteConfirmDialog.getCustomView();
            textView.setText(com.textfun.text.free.call.R.string.delete_record_content);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(com.textfun.text.free.call.R.dimen.text_size_huge));
            textView.setTextColor(getResources().getColor(com.textfun.text.free.call.R.color.md_gray_0));
            WindowManager.LayoutParams layoutParams = deleteConfirmDialog.getWindow().getAttributes();
            // CENTER_HORIZONTAL (1) plus CENTER_VERTICAL (16) equals 17, which is the same as
            // Gravity.CENTER. Adding works because the two flags share no bits.
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL;
            deleteConfirmDialog.show();
        }
    }

    /**
     * Builds a new dialog on every call from text_in_preview_dialog, whose root view is cast to
     * EditText and filled with the current name. OK with non-empty text renames the record and
     * saves it; empty text keeps the old name. Both buttons dismiss the dialog and hide the
     * keyboard.
     */
    private void showEditNoteDialog(final RecordInfo record) {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(com.textfun.text.free.call.R.string.edit_note);
        builder.setCustomLayout(com.textfun.text.free.call.R.layout.text_in_preview_dialog);
        builder.setPositiveText(com.textfun.text.free.call.R.string.dialog_ok);
        builder.setNegativeText(com.textfun.text.free.call.R.string.dialog_cancel);
        builder.setTitleColor(com.textfun.text.free.call.R.color.black_87_alpha);
        builder.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onPositive(CustomDialog dialog) {
                String note = noteEditText.getText().toString();
                if (!TextUtils.isEmpty(note)) {
                    // Both the field and the observable are set. setRecords copies display_name
                    // back into display_nameObserver, so changing only the observable would be
                    // undone on the next rebind.
                    record.display_name = note;
                    record.display_nameObserver.set(note);
                    record.save();
                }
                editNoteDialog.dismiss();
                // Sets the window to keep the keyboard hidden, so it does not reappear when focus
                // returns to the activity after the dialog closes.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
            }

            @Override
            public void onNegative(CustomDialog dialog) {
                editNoteDialog.dismiss();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                inputMethodManager.hideSoftInputFromWindow(dialog.getCustomView().getWindowToken(), 0);
            }
        });
        editNoteDialog = builder.build();
        noteEditText = (EditText) editNoteDialog.getCustomView();
        noteEditText.setText(record.display_nameObserver.get());
        WindowManager.LayoutParams layoutParams = editNoteDialog.getWindow().getAttributes();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        editNoteDialog.show();

        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The forced show is posted 100 ms after show(). This gives the dialog window time to
        // attach and the EditText time to take focus, which showSoftInput relies on.
        noteEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editNoteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                inputMethodManager.showSoftInput(noteEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
    }

    /**
     * Leaves multi-select mode without touching playback. It clears edit_status and checked on
     * every record, so any caller that needs the selection must read it first.
     */
    private void exitEditMode() {
        editMode = false;
        editMenuItem.setVisible(!editMode);
        closeMenuItem.setVisible(editMode);
        toolbar.setNavigationIcon(com.textfun.text.free.call.R.drawable.ic_nav_back);
        toolbar.setTitle(com.textfun.text.free.call.R.string.record_calls);
        searchView.setVisibility(View.VISIBLE);
        binding.deleteLayout.setVisibility(View.GONE);
        for (RecordInfo tempRecord : records) {
            tempRecord.edit_status.set(false);
            tempRecord.checked.set(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, back leaves edit mode; only a second back closes the screen.
        if (editMode) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * The order matters. The binding exists before any view use, and local records are loaded
     * before the adapter receives them. The handler and loading dialog are created before
     * fetchRecordList, whose callbacks use both. The search view is wired later, in
     * onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, com.textfun.text.free.call.R.layout.record_activity);
        binding.setClickListener(new RecordItemClickListener());
        adapter = new RecordAdapter(this);
        binding.recordList.setLayoutManager(new LinearLayoutManager(this));
        audioPlayer = PlayerController.getInstance(RecordListActivity.this);
        CommonUser user = CommonUser.getCurrentUser();
        List<RecordInfo> localRecords = RecordInfoManager.getInstance(RecordListActivity.this).queryRecords(user.getUid());
        if (localRecords != null && localRecords.size() > 0) {
            records.addAll(localRecords);
        }
        if (!PermissionUtils.hasGroupIPermission(RecordListActivity.this)) {
            // The result arrives in onRequestPermissionsResult, which opens the settings screen if
            // the group is still missing.
            ActivityCompat.requestPermissions(RecordListActivity.this, ContactPermissions.PERMISSIONS, 88);
        }
        adapter.setRecords(records);
        updateEmptyView();
        binding.recordList.setAdapter(adapter);
        httpClient = RequestSigner.getInstance();
        handler = new RecordListHandler(this);
        loadingDialog = DialogUtils.createLoadingDialog(this, getString(com.textfun.text.free.call.R.string.Waiting));
        fetchRecordList();
        setupToolbar();
    }

    /**
     * Menu item visibility is derived from editMode, so a rebuilt menu matches the current mode.
     * The search view comes from the search item's action view and is wired here because it does
     * not exist before the menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.textfun.text.free.call.R.menu.record_menu, menu);
        editMenuItem = menu.findItem(com.textfun.text.free.call.R.id.menu_edit);
        closeMenuItem = menu.findItem(com.textfun.text.free.call.R.id.menu_close);
        editMenuItem.setVisible(!editMode);
        closeMenuItem.setVisible(editMode);
        MenuItem searchItem = menu.findItem(com.textfun.text.free.call.R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setupSearch();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each dialog is dismissed in its own try, so one failure does not skip the others or the
     * cleanup below. The shared player is stopped, the adapter's player listeners are removed from
     * MessageDispatcher, and pending HTTP requests for this activity are cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            if (editNoteDialog != null && editNoteDialog.isShowing()) {
                editNoteDialog.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
                deleteConfirmDialog.dismiss();
            }
        } catch (Exception e) {
        }
        audioPlayer.stop2();
        if (adapter != null) adapter.unregisterEvents();
        httpClient.cancelRequests(RecordListActivity.this, true);
    }

    /**
     * Edit and close share one toggle. Both pause playback and collapse the loaded record's player
     * row first. With no records the mode does not change, but the item still counts as handled.
     * Entering edit mode sets edit_status on every record; leaving it also clears checked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case com.textfun.text.free.call.R.id.menu_edit:
            case com.textfun.text.free.call.R.id.menu_close: {
                PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pause2();
                }
                RecordInfo current = RecordListActivity.this.audioPlayer.getCurrentRecord();
                if (current != null) current.play_show.set(false);
                if (records != null && records.size() > 0) {
                    editMode = !editMode;

                    editMenuItem.setVisible(!editMode);
                    closeMenuItem.setVisible(editMode);
                    if (editMode) {
                        toolbar.setNavigationIcon(com.textfun.text.free.call.R.drawable.ic_recordings_crop_white);
                        toolbar.setTitle(com.textfun.text.free.call.R.string.all);
                        searchView.setVisibility(View.GONE);
                        binding.deleteLayout.setVisibility(View.VISIBLE);
                    } else {
                        toolbar.setNavigationIcon(com.textfun.text.free.call.R.drawable.ic_nav_back);
                        toolbar.setTitle(com.textfun.text.free.call.R.string.record_calls);
                        searchView.setVisibility(View.VISIBLE);
                        binding.deleteLayout.setVisibility(View.GONE);
                    }
                    for (RecordInfo tempRecord : records) {
                        tempRecord.edit_status.set(editMode);
                        if (!editMode) {
                            tempRecord.checked.set(false);
                        }
                    }
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Pauses the shared player whenever the screen leaves the foreground, so audio does not
        // keep playing behind other screens.
        super.onPause();
        PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause2();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionResult(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-evaluates needDownloaded for each record on every resume, so the download flags match the
     * files as they are at that moment. Records that need downloading also get their player row
     * collapsed. The values 1 and 3 are the same ones setRecords assigns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        for (RecordInfo record : records) {
            if (record.needDownloaded(RecordListActivity.this)) {
                record.download_status.set(1);
                record.play_show.set(false);
            } else {
                record.download_status.set(3);
            }
        }
    }

    /**
     * Click handlers called from the layouts through data binding. One instance is set on the
     * activity binding for the bottom buttons, and one is set on each row for its buttons.
     */
    public class RecordItemClickListener {
        public void onBottomButtonClick(View view) {
            int viewId = view.getId();
            switch (viewId) {
                case com.textfun.text.free.call.R.id.empty_btn: {
                    // Posts ShowTargetFragEvent with 0 and null on the default EventBus before
                    // closing this screen.
                    EventBus.getDefault().post(new ShowTargetFragEvent(0, null));
                    RecordListActivity.this.finish();
                    break;
                }
                case com.textfun.text.free.call.R.id.delete_btn: {
                    // The checked records are collected before exitEditMode runs, because that
                    // method clears every checked flag. With nothing checked, edit mode still ends
                    // but no dialog opens.
                    List<RecordInfo> recordsToDelete = new ArrayList<>();
                    for (RecordInfo tempRecord : records) {
                        if (tempRecord.checked.get()) {
                            recordsToDelete.add(tempRecord);
                        }
                    }
                    exitEditMode();
                    confirmDelete(recordsToDelete);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Row buttons. Share and edit pause playback themselves; delete relies on confirmDelete to
         * pause. Delete wraps the single record in a list so it follows the same path as a
         * multi-select delete.
         */
        public void onItemButtonClick(View view, RecordInfo record) {
            int viewId = view.getId();
            switch (viewId) {
                case com.textfun.text.free.call.R.id.tv_share_btn: {
                    PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause2();
                    }
                    AnalyticsTracker.logEvent(RecordListActivity.this, "click_recorder_share");
                    CallUtils.shareRecording(record, RecordListActivity.this);
                    break;
                }
                case com.textfun.text.free.call.R.id.tv_edit: {
                    PlayerController audioPlayer = PlayerController.getInstance(RecordListActivity.this);
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause2();
                    }
                    showEditNoteDialog(record);
                    break;
                }
                case com.textfun.text.free.call.R.id.tv_delete_btn: {
                    List<RecordInfo> recordsToDelete = new ArrayList<>();
                    recordsToDelete.add(record);
                    confirmDelete(recordsToDelete);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Stops with a toast when there is no network, leaving everything unchanged. Otherwise it
     * sends uid, the JSON UUID list and an md5 signature, plus the signer's uid and timestamp
     * parameters, with a 5000 ms timeout. A failure only closes the loading dialog. Local files
     * and rows change only in handleDeleteResponse, after a true result.
     */
    public void deleteRecords(final List<RecordInfo> recordsToDelete) {
        if (!CallIntents.isNetworkAvailable(this)) {
            ToastHelper.makeText(this, getResources().getString(com.textfun.text.free.call.R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsTracker.logEvent(RecordListActivity.this, "click_recorder_delete");
        try {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
            CommonUser user = CommonUser.getCurrentUser();
            String uuidArrayJson = buildUuidJson(recordsToDelete);
            RequestParams params = new RequestParams();
            String uid = user.getUid();
            params.put("uid", uid);
            String appSignatureHash = CallUtils.getAppSignatureHashFor(RecordListActivity.this);
            params.put("uuid_list", uuidArrayJson);
            // Request signature: md5 over uid, app signature hash and the native key
            String sign = RequestSigner.md5((uid + appSignatureHash + CipherUtils.getCipherKeyFromJNI()).getBytes());
            params.put("md5", sign);
            httpClient.addSignedParams(user.getUid(), CommonUser.getTimestampStr());
            httpClient.setTimeout(5000);
            httpClient.post("https://api.example/deleteRecord.php", params, new BaseDialog(this, 2) {
                @Override
                public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
                    dismissLoadingDialog();
                }

                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    // Skips all local changes once the activity is destroyed, because
                    // handleDeleteResponse touches its handler, list and dialogs.
                    if (RecordListActivity.this.isActivityDestroyed()) {
                        return;
                    }
                    dismissLoadingDialog();
                    String responseStr = new String(bytes);
                    handleDeleteResponse(responseStr, recordsToDelete);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.warn("RecordListActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * Uses the same network check, signature, signer parameters and timeout as deleteRecords, but
     * without a UUID list. Without a network, only the locally stored records stay on screen.
     * Success hands the body to handleListResponse, and failure only closes the loading dialog.
     */
    public void fetchRecordList() {
        if (!CallIntents.isNetworkAvailable(this)) {
            ToastHelper.makeText(this, getResources().getString(com.textfun.text.free.call.R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
            CommonUser user = CommonUser.getCurrentUser();
            RequestParams params = new RequestParams();
            String regArea = user.getRegArea();
            String numParam = user.getNumParam();
            boolean isDeviceLogin = "device".equals(user.getLoginType());
            String uid = user.getUid();
            params.put("uid", uid);
            String appSignatureHash = CallUtils.getAppSignatureHashFor(RecordListActivity.this);
            String sign = RequestSigner.md5((uid + appSignatureHash + CipherUtils.getCipherKeyFromJNI()).getBytes());
            params.put("md5", sign);
            httpClient.addSignedParams(user.getUid(), CommonUser.getTimestampStr());
            httpClient.setTimeout(5000);
            httpClient.post("https://api.example/getRecordList.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int code, Header[] headers, byte[] bytes, Throwable throwable) {
                    dismissLoadingDialog();
                }

                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    String responseStr = new String(bytes);
                    handleListResponse(responseStr);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.warn("RecordListActivity", "exception: " + e.getMessage());
        }
    }

    /**
     * Static and holding the activity only weakly, so queued messages do not keep a destroyed
     * activity alive; they are simply dropped once it has been collected. It uses the looper of
     * the thread that created it in onCreate.
     */
    private static class RecordListHandler extends Handler {
        WeakReference<RecordListActivity> activityRef;

        RecordListHandler(RecordListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecordListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_MERGE_LIST:
                    activity.mergeRecordLists();
                    break;
                case HANDLE_UI_DELETE_SUCC:
                    // Rebinding re-sorts the remaining records and refreshes their flags. The
                    // empty view is switched on if the last record was deleted.
                    activity.adapter.setRecords(activity.records);
                    activity.updateEmptyView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binds rows through data binding. It also listens to every row's seek bar and, via
     * MessageDispatcher, to player events. currentHolder is the row last tapped for playback; the
     * progress loop and seek handling write elapsed time into that row only.
     */
    class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> implements SeekBar.OnSeekBarChangeListener, PlayerEventListener {
        private LayoutInflater inflater;
        private List<RecordInfo> items;
        private PlaybackProgressHandler progressHandler;
        private MessageDispatcher eventBus;
        private RecordViewHolder currentHolder;

        RecordViewHolder getCurrentHolder() {
            return currentHolder;
        }

        /**
         * Registers for player events straight away. unregisterEvents must run before the adapter
         * is dropped, which onDestroy does.
         */
        public RecordAdapter(Activity context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();
            progressHandler = new PlaybackProgressHandler(this);
            eventBus = MessageDispatcher.getInstance();
            registerEvents();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewDataBinding itemBinding = DataBindingUtil.inflate(inflater, com.textfun.text.free.call.R.layout.record_list_item, parent, false);
            return new RecordViewHolder<>(itemBinding);
        }

        @Override
        public void onBindViewHolder(final RecordViewHolder holder, int position) {
            final RecordInfo item = items.get(position);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // A filtered-out row gets zero width and height as well as GONE, so it takes no space
            // in the list. The else branch restores full size because holders are reused between
            // rows.
            if (item.gone.get()) {
                holder.itemView.setVisibility(View.GONE);
                lp.height = 0;
                lp.width = 0;
            } else {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setVisibility(View.VISIBLE);
            }
            // RecordingDuration and StartTime are in seconds and are converted to milliseconds for
            // formatting. For example, 75 becomes 75000 ms.
            String durationText = TextUtil.formatDuration(item.RecordingDuration * 1000L);
            holder.durationText.setText(durationText);
            holder.totalTimeText.setText(durationText);
            String dateText = TextUtil.formatDateTime(item.StartTime * 1000L);
            holder.dateText.setText(dateText);
            // In edit mode a tap toggles checked. Otherwise a record still to be downloaded starts
            // its download. A tap on a local recording toggles its player row. Hiding the loaded
            // record pauses it if it is playing. Showing it resumes if paused, and otherwise stops
            // the player and opens it again from 0. A different record collapses the previous one
            // and is opened from 0.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editMode) {
                        item.checked.set(!item.checked.get());
                    } else {
                        if (item.needDownloaded(RecordListActivity.this)) {
                            RecordDownloadManager.getInstance(RecordListActivity.this).download(item);
                            AnalyticsTracker.logEvent(RecordListActivity.this, "click_recorder_download");
                        } else {
                            currentHolder = holder;
                            item.play_show.set(!item.play_show.get());
                            RecordInfo current = audioPlayer.getCurrentRecord();
                            if (item == current) {
                                if (!item.play_show.get()) {
                                    if (audioPlayer.isPlaying()) {
                                        audioPlayer.pause2();
                                        item.is_playing.set(false);
                                    }
                                } else {
                                    if (audioPlayer.isPaused()) {
                                        audioPlayer.start2();
                                        AnalyticsTracker.logEvent(RecordListActivity.this, "click_recorder_play");
                                        item.is_playing.set(true);
                                    } else {
                                        audioPlayer.stop2();
                                        audioPlayer.open2(item);
                                        item.is_playing.set(true);
                                        item.play_progress.set(0);
                                        holder.currentTimeText.setText("00:00");
                                    }
                                }
                            } else {
                                if (current != null) {
                                    current.play_show.set(false);
                                    current.is_playing.set(false);
                                }
                                audioPlayer.stop2();
                                audioPlayer.open2(item);
                                item.is_playing.set(true);
                                item.play_progress.set(0);
                                holder.currentTimeText.setText("00:00");
                            }
                        }
                    }
                }
            });
            // Like the row tap but without changing play_show. On the loaded record it pauses if
            // playing, resumes if paused, and otherwise reopens from 0. On another record the
            // previous one is only marked not playing, and its player row stays as it was.
            holder.getBinding().getRoot().findViewById(com.textfun.text.free.call.R.id.iv_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    currentHolder = holder;
                    RecordInfo current = audioPlayer.getCurrentRecord();
                    if (item == current) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause2();
                            item.is_playing.set(false);
                        } else {
                            if (audioPlayer.isPaused()) {
                                audioPlayer.start2();
                                item.is_playing.set(true);
                            } else {
                                audioPlayer.stop2();
                                audioPlayer.open2(item);
                                item.is_playing.set(true);
                                item.play_progress.set(0);
                                holder.currentTimeText.setText("00:00");
                            }
                        }
                    } else {
                        if (current != null) {
                            current.is_playing.set(false);
                        }
                        audioPlayer.stop2();
                        audioPlayer.open2(item);
                        item.is_playing.set(true);
                        item.play_progress.set(0);
                        holder.currentTimeText.setText("00:00");
                    }
                }
            });
            AppCompatSeekBar seekBar = holder.getBinding().getRoot().findViewById(com.textfun.text.free.call.R.id.seek_bar_controls);
            // Every row's seek bar shares the adapter as listener. A drag on any row therefore
            // seeks whichever record the player currently has loaded.
            seekBar.setOnSeekBarChangeListener(this);
            holder.getBinding().setVariable(1, item);
            holder.getBinding().setVariable(2, new RecordItemClickListener());
            // The record and click listener are set on the row binding, and executePendingBindings
            // applies them at once, so the reused row never draws with the previous record's data.
            holder.getBinding().executePendingBindings();
        }

        /**
         * Copies the given list, so later changes to the caller's list only show after the next
         * call. For each record it refreshes the name observable and the download status. For
         * local files it also reads the file size, with 2 passed to FileSizeUtils. It then sorts
         * newest first. A null or empty argument clears every row.
         */
        public void setRecords(List<RecordInfo> items) {
            this.items.clear();
            if (items != null && items.size() > 0) {
                this.items.addAll(items);
                for (RecordInfo item : this.items) {
                    item.display_nameObserver.set(item.display_name);
                    if (item.needDownloaded(RecordListActivity.this)) {
                        item.download_status.set(1);
                    } else {
                        item.download_status.set(3);
                        item.file_size.set(FileSizeUtils.getFileSize(item.generateRecordCompletePath(RecordListActivity.this), 2));
                    }
                }
                Collections.sort(this.items, new StartTimeDescComparator());
            }
            notifyDataSetChanged();
        }

        public void registerEvents() {
            // Each of these six codes must also be removed in unregisterEvents, or the dispatcher
            // keeps calling this adapter.
            eventBus.addPlayerListener(1002, this);
            eventBus.addPlayerListener(1004, this);
            eventBus.addPlayerListener(1008, this);
            eventBus.addPlayerListener(1010, this);
            eventBus.addPlayerListener(1009, this);
            eventBus.addPlayerListener(1003, this);
        }

        public void unregisterEvents() {
            eventBus.removePlayerListener(1002, this);
            eventBus.removePlayerListener(1004, this);
            eventBus.removePlayerListener(1008, this);
            eventBus.removePlayerListener(1010, this);
            eventBus.removePlayerListener(1009, this);
            eventBus.removePlayerListener(1003, this);
        }

        /**
         * Converts the player position from milliseconds to whole seconds for the bar. For
         * example, 65400 ms gives progress 65, while the label is formatted from the full 65400
         * ms. It reschedules itself every 1000 ms only while playing, so the loop ends by itself
         * once playback stops.
         */
        void updateProgress() {
            int position = audioPlayer.getCurrentPosition();
            int progress = position / 1000;
            RecordInfo current = audioPlayer.getCurrentRecord();
            if (current != null) {
                current.play_progress.set(progress);
            }
            if (getCurrentHolder() != null) {
                getCurrentHolder().currentTimeText.setText(TextUtil.formatDuration(Long.valueOf(position)));
            }
            if (audioPlayer.isPlaying() && progressHandler != null) {
                progressHandler.sendEmptyMessageDelayed(HANDLE_PROGRESS_UPDATE, 1000);
            }
        }

        @Override
        public void handlePlayerEvent2(Message msg) {
            switch (msg.what) {
                case 1008:
                    progressHandler.sendEmptyMessage(HANDLE_PROGRESS_UPDATE);
                    if (audioPlayer.getCurrentRecord() != null) {
                        audioPlayer.getCurrentRecord().is_playing.set(true);
                    }
                    break;
                case 1004:
                case 1009:
                case 1010:
                    if (audioPlayer.getCurrentRecord() != null) {
                        audioPlayer.getCurrentRecord().is_playing.set(false);
                    }
                    break;
                case 1002:
                    if (audioPlayer.getCurrentRecord() != null) {
                        audioPlayer.getCurrentRecord().is_playing.set(false);
                    }
                    audioPlayer.seekTo(0L);
                    progressHandler.sendEmptyMessage(HANDLE_PROGRESS_UPDATE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The bar works in seconds and the player in milliseconds; progress 30 seeks to
                // 30000.
                long position = progress * 1000;
                audioPlayer.seekTo(position);
                if (getCurrentHolder() != null) {
                    getCurrentHolder().currentTimeText.setText(TextUtil.formatDuration(Long.valueOf(position)));
                    // Dragged to the end while not playing: rewind to the start
                    if (progress == audioPlayer.getDuration() / 1000 && !audioPlayer.isPlaying()) {
                        if (audioPlayer.getCurrentRecord() != null) {
                            audioPlayer.getCurrentRecord().play_progress.set(0);
                        }
                        audioPlayer.seekTo(0L);
                        getCurrentHolder().currentTimeText.setText("00:00");
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        final private static int HANDLE_PROGRESS_UPDATE = 100;

        /**
         * Drives the progress loop. Each HANDLE_PROGRESS_UPDATE message calls updateProgress,
         * which may post the next one. The adapter is held weakly, and messages are dropped once
         * it has been collected.
         */
        class PlaybackProgressHandler extends Handler {
            final WeakReference<RecordAdapter> activityRef;

            PlaybackProgressHandler(RecordAdapter adapter) {
                activityRef = new WeakReference<>(adapter);
            }

            @Override
            public void handleMessage(Message msg) {
                RecordAdapter activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                switch (msg.what) {
                    case HANDLE_PROGRESS_UPDATE:
                        activity.updateProgress();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Orders records by larger StartTime first; for example, 200, 100, 300 becomes 300, 200,
         * 100. Equal times compare as 0, and Collections.sort is stable, so records with the same
         * time keep their incoming order.
         */
        private class StartTimeDescComparator implements Comparator<RecordInfo> {
            @Override
            public int compare(RecordInfo o1, RecordInfo o2) {
                if (o1.StartTime > o2.StartTime) {
                    return -1;
                }
                return o1.StartTime == o2.StartTime ? 0 : 1;
            }
        }
    }
}
