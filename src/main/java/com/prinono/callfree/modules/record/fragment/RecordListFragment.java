/*
 * Shows the current user's favourite call recordings in a RecyclerView with a header row, and lets
 * the user play, pause, seek, download, rename, share, unfavourite and delete them. Records come
 * from RecordInfoManager filtered by isFavourite and go through RecordListAdapter.setRecords,
 * which fills in download state and sorts them newest first. Per-row UI state lives in observable
 * fields on each RecordInfo that the item bindings read. The host RecordVoiceListActivity drives
 * edit mode, select-all and search through local broadcasts handled by ActionReceiver, and the
 * fragment calls back into that activity for its menu and select-all state. Playback uses the
 * shared PlayerController, with player events arriving through MessageDispatcher and a one-second
 * ProgressHandler loop moving the progress.
 */
package com.prinono.callfree.modules.record.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.TextUtil;

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.prinono.callfree.binding.FavoriteRecordListBinding;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.dialog.BaseDialog;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.event.ShowTargetFragEvent;
import com.prinono.callfree.modules.player.MessageDispatcher;
import com.prinono.callfree.modules.player.PlayerController;
import com.prinono.callfree.modules.player.PlayerEventListener;
import com.prinono.callfree.modules.record.RecordDownloadManager;
import com.prinono.callfree.modules.record.RecordInfoManager;
import com.prinono.callfree.modules.record.RecordViewHolder;
import com.prinono.callfree.modules.record.RecordVoiceListActivity;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.DialogUtils;
import com.prinono.callfree.util.FileSizeUtils;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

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

/**
 * Must be hosted by RecordVoiceListActivity, because finishEditing, updateActivityEditMode and the
 * select-all checkbox listener cast getActivity() to that class.
 */
public class RecordListFragment extends Fragment {
    /**
     * True while rows show checkboxes; item taps then toggle checked instead of playing or
     * downloading. Only enterEditMode sets it, and only when the list has records; clearEditState
     * and finishEditing clear it.
     */
    private boolean editMode;
    private RequestSigner httpClient;
    private FavoriteRecordListBinding binding;
    /**
     * Fetched once in initBinding; onDestroy stops it, and the adapter reads its current record,
     * position and duration from it.
     */
    private PlayerController audioPlayer;
    private RecordListAdapter adapter;

    /**
     * Delivers the list refresh after deletes (what 2) and the download reminder (what 3); it
     * holds the fragment only weakly.
     */
    private ReminderHandler handler;
    /**
     * Shown while a delete request is in flight and dismissed from both HTTP callbacks.
     */
    private Dialog loadingDialog;
    private CustomDialog renameDialog;
    /**
     * Content view of the most recently built renameDialog; its positive button reads the new name
     * from here.
     */
    private EditText nameEditText;
    private CustomDialog deleteDialog;

    /**
     * Every stored record for the current uid, as last returned by queryRecords;
     * refreshWhenVisible checks its size to decide whether to clear the list.
     */
    private List<RecordInfo> allRecords;
    /**
     * Favourites from the last load; onDeleteResponse also removes deleted entries from it.
     */
    private List<RecordInfo> favouriteRecords = new ArrayList<>();
    /**
     * Scratch list reused by the favourite checkbox listener: cleared, then filled with one
     * record, so saveRecords persists just that change.
     */
    private List<RecordInfo> unfavouriteRecords = new ArrayList<>();
    /**
     * Set at the end of initBinding so refreshWhenVisible ignores visibility hints that arrive
     * before the binding and adapter exist.
     */
    private boolean viewCreated = false;
    private ActionReceiver actionReceiver = new ActionReceiver();
    /**
     * Once the user closes the download tip, later what-3 messages no longer show it for this
     * fragment instance.
     */
    private boolean downloadTipDismissed = false;

    /**
     * Order matters: initBinding creates the binding and adapter that initData's
     * loadFavouriteRecords and setAdapter then use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        initBinding(inflater, container);

        initData();
        return binding.getRoot();
    }

    /**
     * Tears down in a fixed order: closes dialogs, stops playback, detaches the adapter from
     * MessageDispatcher so it gets no further player events, then cancels pending HTTP requests
     * tied to this activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        dismissDialogs();

        audioPlayer.stop2();
        if (adapter != null) {
            adapter.unregisterPlayerListeners();
        }

        httpClient.cancelRequests(getActivity(), true);//取消所有的请求;
    }

    /**
     * Balances registerActionReceiver, which runs from onCreateView through initData, so each view
     * creation registers the receiver once and each view destruction unregisters it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Pauses rather than stops, so the player keeps its record and position and a later tap on the
     * same record can resume it with start2.
     */
    @Override
    public void onPause() {
        super.onPause();
        PlayerController audioPlayer = PlayerController.getInstance(getActivity());
        if (audioPlayer.isPlaying())
            audioPlayer.pause2();
    }

    /**
     * Recomputes download state for every shown record, because files may have been downloaded or
     * removed while the page was in the background. Records that now need a download also have
     * their player panel collapsed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adapter !=null && adapter.getRecords()!=null) {
            for (RecordInfo info : adapter.getRecords()) {
                // 1: still to be downloaded, 3: available locally
                if (info.needDownloaded(getActivity())) {
                    info.download_status.set(1);
                    info.play_show.set(false);
                } else {
                    info.download_status.set(3);
                }
            }
        }
    }

    /**
     * A pager calls this when the page's visibility changes; reloading happens only once the view
     * exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        refreshWhenVisible(isVisibleToUser);
    }

    /**
     * Loads favourites into the adapter before attaching it to the RecyclerView, then starts
     * listening for the activity's broadcasts.
     */
    private void initData() {
        httpClient = RequestSigner.getInstance();

        handler = new ReminderHandler(this);
        loadingDialog = DialogUtils.createLoadingDialog(getActivity(), getString(R.string.Waiting));

        CommonUser user = CommonUser.getCurrentUser();
        loadFavouriteRecords();
        binding.recordList.setAdapter(adapter);

        registerActionReceiver();

    }

    /**
     * Inflates the layout and wires the bottom-bar handler. The adapter is created here but
     * attached in initData after its records are loaded.
     */
    private void initBinding(LayoutInflater inflater, ViewGroup container) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorite_record_list, container, false);
        binding.setHandler(new ItemClickListener());
        adapter = new RecordListAdapter(getActivity());
        binding.recordList.setLayoutManager(new LinearLayoutManager(getActivity()));
        audioPlayer = PlayerController.getInstance(getActivity());
        viewCreated = true;
    }

    /**
     * Local broadcasts stay inside the app process. The activity sends these six actions for edit,
     * cancel, search and select-all, and ActionReceiver maps each one to a method.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.record.edit.fav");
        filter.addAction("com.record.edit.fav.cancel");
        filter.addAction("com.record.search.fav");
        filter.addAction("com.record.search.click");
        filter.addAction("com.record.edit.select.all.fav");
        filter.addAction("com.record.edit.cancel.select.all.fav");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, filter);
    }

    /**
     * Pauses playback and collapses the current record's player panel first, so edit checkboxes
     * don't appear next to a playing item. With no records, nothing else changes and editMode
     * stays false.
     */
    public void enterEditMode() {
        PlayerController audioPlayer = PlayerController.getInstance(getActivity());
        if (audioPlayer.isPlaying()) {
            audioPlayer.pause2();
        }
        // Collapses the panel of whichever record the controller last opened, even if that record
        // is only paused.
        RecordInfo info = this.audioPlayer.getCurrentRecord();
        if (info != null)
            info.play_show.set(false);

        if (adapter != null && adapter.getRecords() != null && adapter.getRecords().size() > 0) {
            binding.editLayout.setVisibility(View.VISIBLE);
            editMode = true;
            for (RecordInfo ri : adapter.getRecords()) {
                ri.edit_status.set(true);
                ri.checked.set(false);
            }

        }
    }

    /**
     * Handles the cancel broadcast. Unlike finishEditing, it does not call exitEditMode on the
     * activity. getItemCount includes the header, so the check passes whenever records exists,
     * even if it is empty.
     */
    private void clearEditState() {
        editMode = false;
        if (adapter != null && adapter.getItemCount() > 0) {
            binding.editLayout.setVisibility(View.GONE);
            for (RecordInfo ri : adapter.getRecords()) {
                ri.edit_status.set(false);
                ri.checked.set(false);
            }
        }
    }

    /**
     * Changes only the observable checked field on each record; no notifyDataSetChanged is issued
     * here.
     */
    private void uncheckAll() {
        for (RecordInfo ri : adapter.getRecords()) {
            ri.checked.set(false);
        }
    }

    /**
     * Counterpart of uncheckAll for the select-all broadcast, again touching only the observable
     * checked field.
     */
    private void checkAll() {
        for (RecordInfo ri : adapter.getRecords()) {
            ri.checked.set(true);
        }
    }

    /**
     * Runs before a confirmed delete. It leaves edit mode locally and also calls exitEditMode on
     * RecordVoiceListActivity, so the toolbar and the list stay in step.
     */
    private void finishEditing() {
        editMode = false;
        binding.editLayout.setVisibility(View.GONE);
        for (RecordInfo ri : adapter.getRecords()) {
            ri.edit_status.set(false);
            ri.checked.set(false);
        }

        if (getActivity() != null) {
            RecordVoiceListActivity activity = (RecordVoiceListActivity) getActivity();
            activity.exitEditMode();
        }
    }

    /**
     * Dismissal is wrapped because it can run from HTTP callbacks; any exception it throws is only
     * printed.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enables or disables the activity's menu. updateEditButtons passes false when only the header
     * row is left.
     */
    private void updateActivityEditMode(boolean editing) {
        if (getActivity() != null) {
            final RecordVoiceListActivity act = (RecordVoiceListActivity) getActivity();
            act.setMenuEnabled(editing);
        }
    }

    /**
     * Called from onDestroy. Any exception from dismissing is swallowed so teardown continues to
     * the player and HTTP cleanup.
     */
    private void dismissDialogs() {
        try {
            dismissLoading();
            if (renameDialog != null && renameDialog.isShowing())
                renameDialog.dismiss();

            if (deleteDialog != null && deleteDialog.isShowing())
                deleteDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Serialises the CallUUID of each record, in list order, into a JSON string array with Gson;
     * for example, two records with UUIDs a and b give ["a","b"], and an empty list gives [].
     */
    private String buildUuidJson(List<RecordInfo> records) {
        List<String> uuid_list = new ArrayList<>();

        for (RecordInfo ri : records) {
            uuid_list.add(ri.CallUUID);
        }

        CommonUser cur_user = CommonUser.getCurrentUser();
        Gson gson = new Gson();
        return gson.toJson(uuid_list);
    }


    /**
     * Checks connectivity first and shows a toast instead of sending when offline. The request
     * carries uid, the UUID JSON and an MD5 digest, plus values added by addSignedParams from uid
     * and timestamp. It is asynchronous: on success onDeleteResponse does the local cleanup, and
     * on failure only the loading dialog closes and nothing is removed.
     */
    public void deleteRecords(final List<RecordInfo> records) {
        if (!CallIntents.isNetworkAvailable(getActivity())) {
            ToastHelper.makeText(getActivity(), getResources().getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsTracker.logEvent(getActivity(), "click_recorder_delete");
        try {
            if (loadingDialog != null)
                loadingDialog.show();
            CommonUser cur_user = CommonUser.getCurrentUser();
            String uuid_str = buildUuidJson(records);

            RequestParams params = new RequestParams();
            String uid = cur_user.getUid();
            params.put("uid", uid);
            params.put("uuid_list", uuid_str);
            // The digest input is the concatenation, in this order, of uid, the app signature hash
            // and the key returned by CipherUtils.
            String md5_str = uid + CallUtils.getAppSignatureHashFor(getActivity()) + CipherUtils.getCipherKeyFromJNI();
            params.put("md5", RequestSigner.md5(md5_str.getBytes()));


            httpClient.addSignedParams(cur_user.getUid(), CommonUser.getTimestampStr());
            httpClient.setTimeout(5000);
            httpClient.post("https://api.service.example/deleteRecord.php", params, new BaseDialog(getActivity(), 2) {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    RecordListFragment.this.dismissLoading();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // If the activity is finishing, the callback returns before any cleanup, so
                    // the loading dialog and the local lists are left as they are.
                    if (RecordListFragment.this.getActivity().isFinishing()) return;
                    RecordListFragment.this.dismissLoading();
                    String response = new String(responseBody);
                    RecordListFragment.this.onDeleteResponse(response, records);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the delete as done only when the JSON has result true; a missing field counts as
     * false and nothing is removed. For each record it removes the local audio file, the
     * favouriteRecords entry and the adapter entry, then asks ReminderHandler to refresh and drops
     * the records from RecordInfoManager.
     */
    private void onDeleteResponse(final String str, List<RecordInfo> delRecords) {
        try {
            if (str == null) return;
            JSONObject result_obj = new JSONObject(new String(str));
            Boolean result = result_obj.optBoolean("result", false);
            if (result) {
                for (RecordInfo ri : delRecords) {

                    File file = new File(ri.generateRecordCompletePath(getActivity()));
                    if (file.exists()) {
                        // The result of delete is not checked, so a file left on disk does not
                        // stop the record from being removed from the list.
                        file.delete();
                    }
                    if(favouriteRecords.contains(ri)){
                        favouriteRecords.remove(ri);
                    }
                    // The records to delete come from the adapter's own list or its bound rows, so
                    // removal by object finds the same instances.
                    adapter.getRecords().remove(ri);
                }

                // The refresh goes through the handler. Message 2 also re-evaluates the empty
                // layout and the menu state after the removals above.
                handler.sendEmptyMessage(2);
                RecordInfoManager.getInstance(getActivity()).deleteRecords(delRecords);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getItemCount includes the header row, so a count of 1 means no records: the empty layout
     * shows and the activity menu is disabled. For example, 3 records give 4, which hides the
     * empty layout and enables the menu. A count of 0 only occurs when records is null, and then
     * nothing changes.
     */
    private void updateEditButtons() {
        if (adapter != null && adapter.getItemCount() > 0) {
            binding.emptyLayout.setVisibility(adapter.getItemCount() == 1 ? View.VISIBLE : View.GONE);
            binding.recordList.setVisibility(View.VISIBLE);
            updateActivityEditMode(adapter.getItemCount() != 1);
        }

    }

    /**
     * Local broadcasts are delivered on the main thread, so this receiver can touch views and
     * adapter records directly.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Skips intents without an action, which the equals chain below cannot compare.
            if (action == null) return;

            if (action.equals("com.record.edit.fav")) {
                enterEditMode();
            } else if (action.equals("com.record.search.fav")) {
                filterRecords(context, intent);
            } else if (action.equals("com.record.search.click")) {
                // search clicks need no handling on this page
            } else if (action.equals("com.record.edit.fav.cancel")) {
                clearEditState();
            } else if (action.equals("com.record.edit.select.all.fav")) {
                checkAll();
            } else if (action.equals("com.record.edit.cancel.select.all.fav")) {
                uncheckAll();
            }
        }


    }

    /**
     * Hides rows whose display name doesn't contain the key by setting gone, then rebinds all rows
     * so onBindViewHolder collapses them. An empty key shows every row, and a missing extra leaves
     * the list unchanged. Matching is a case-sensitive substring test: key "Ann" keeps "Anna" and
     * hides "anna". Records with an empty display name keep their current gone value.
     */
    private void filterRecords(Context context, Intent intent) {
        String key = intent.getStringExtra("searchKey");
        if (key == null) return;
        if (adapter != null && adapter.getItemCount() > 0) {
            for (RecordInfo sr : adapter.getRecords()) {

                if (TextUtils.isEmpty(key)) {
                    sr.gone.set(false);
                } else {
                    String s = sr.display_nameObserver.get();
                    if (TextUtils.isEmpty(s)) continue;
                    if (!s.contains(key))
                        sr.gone.set(true);
                    else
                        sr.gone.set(false);
                }

            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Adapter position 0 is a header row, and record i sits at position i + 1. The adapter also
     * receives player events and owns the seek bar listener and the progress loop for whichever
     * record is playing.
     */
    class RecordListAdapter extends RecyclerView.Adapter<RecordViewHolder> implements SeekBar.OnSeekBarChangeListener, PlayerEventListener {
        private LayoutInflater inflater;

        /**
         * Filled by setRecords. The fragment changes this list in place through getRecords for
         * deletes, edit state and search.
         */
        private List<RecordInfo> records;

        private ProgressHandler progressHandler;

        private MessageDispatcher mediaManager;

        /**
         * Holder of the row last tapped to play; updateProgress and seeking write the elapsed-time
         * text into it.
         */
        private RecordViewHolder currentHolder;
        /**
         * Number of header rows, used by getItemCount and getItemViewType; onBindViewHolder
         * indexes records with position - 1, which agrees with a single header.
         */
        private int headerCount = 1;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public List<RecordInfo> getRecords() {
            return records;
        }

        RecordViewHolder getCurrentHolder() {
            return currentHolder;
        }

        /**
         * Header rows carry no data and are left as inflated. For a record row it shows or
         * collapses the row according to gone, fills the text fields, and installs fresh listeners
         * on every bind, because holders are reused across records.
         */
        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position) {

            if(holder.getItemViewType() == 0){
                return;
            }

            final RecordInfo record = records.get(position - 1);


            // Both visibility and size are set, so a hidden row takes no space; both are restored
            // when the row is shown again.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (record.gone.get()) {
                if (holder.itemView.getVisibility() != View.GONE)
                    holder.itemView.setVisibility(View.GONE);

                layoutParams.height = 0;
                layoutParams.width = 0;

            } else {
                layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT;
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;

                if (holder.itemView.getVisibility() != View.VISIBLE)
                    holder.itemView.setVisibility(View.VISIBLE);
            }


            // RecordingDuration and StartTime are in seconds and are scaled to milliseconds for
            // the formatters; for example, 95 becomes 95000.
            String total_duration = TextUtil.formatDuration(record.RecordingDuration * 1000L);
            holder.durationText.setText(total_duration);
            // When expired is null, showExpiredTime leaves the expire view as it is.
            String remainTime = record.expired;
            showExpiredTime(remainTime, holder.expireText);
            holder.totalTimeText.setText(total_duration);
            holder.dateText.setText(TextUtil.formatDate(record.StartTime * 1000L));
            holder.nameText.setText(record.getDisplay_name());
            // Each tap on this row's checkbox re-checks whether every record is now checked.
            bindSelectAll(holder.selectedCheck);

            holder.favouriteCheck.setChecked(record.isFavourite());
            // Unticking the star removes the record from this list at once and persists
            // isFavourite false; ticking it does nothing here. position - 1 is the index captured
            // at bind time, and the size check skips a tap whose index no longer exists.
            holder.favouriteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        unfavouriteRecords.clear();
                        if (records.size() <= 0 || position - 1 >= records.size()) return;
                        records.remove(position - 1);
                        record.setFavourite(false);
                        unfavouriteRecords.add(record);
                        // unfavouriteRecords holds only this record, so saveRecords writes just
                        // this change.
                        RecordInfoManager.getInstance(getActivity()).saveRecords(unfavouriteRecords);
                        holder.itemView.setVisibility(View.GONE);
                        notifyDataSetChanged();
                        updateEditButtons();
                    }
                }
            });

            // In edit mode a tap toggles selection. Otherwise, a record without a local file
            // starts a download, and a local record toggles its player panel. Opening the current
            // record's panel resumes it if paused or reopens it from 0, and closing it pauses.
            // Tapping a different record stops the current one, collapses its panel and opens this
            // one from the start.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        record.checked.set(!record.checked.get());
                    } else {
                        if (record.needDownloaded(getActivity())) {
                            RecordDownloadManager.getInstance(getActivity()).download(record);
                            AnalyticsTracker.logEvent(getActivity(), "click_recorder_download");
                        } else {
                            // Remembers this row so progress updates write into its time text.
                            currentHolder = holder;
                            record.play_show.set(!record.play_show.get());

                            RecordInfo currentPlayingRecord = audioPlayer.getCurrentRecord();
                            if (record == currentPlayingRecord) {
                                if (!record.play_show.get()) {
                                    if (audioPlayer.isPlaying()) {
                                        audioPlayer.pause2();
                                        record.is_playing.set(false);
                                    }
                                } else {
                                    if (audioPlayer.isPaused()) {
                                        AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                        audioPlayer.start2();
                                        record.is_playing.set(true);
                                    } else {
                                        // Not paused, so playback is stopped and the record is
                                        // reopened from position 0.
                                        audioPlayer.stop2();
                                        AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                        audioPlayer.open2(record);
                                        record.is_playing.set(true);
                                        record.play_progress.set(0);
                                        holder.currentTimeText.setText("00:00");
                                    }
                                }
                            } else {
                                if (currentPlayingRecord != null) {
                                    currentPlayingRecord.play_show.set(false);
                                    currentPlayingRecord.is_playing.set(false);
                                }
                                audioPlayer.stop2();
                                AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                audioPlayer.open2(record);
                                record.is_playing.set(true);
                                record.play_progress.set(0);
                                holder.currentTimeText.setText("00:00");
                            }
                        }

                    }
                }
            });

            // The play button toggles playback without touching play_show. On the current record
            // it pauses if playing, resumes if paused, or else reopens. On another record it stops
            // the current one and opens this one from 0, leaving the other record's panel open but
            // marked not playing.
            holder.getBinding().getRoot().findViewById(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentHolder = holder;
                    RecordInfo currentPlayingRecord = audioPlayer.getCurrentRecord();
                    if (record == currentPlayingRecord) {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.pause2();
                            record.is_playing.set(false);
                        } else {
                            if (audioPlayer.isPaused()) {
                                AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                audioPlayer.start2();
                                record.is_playing.set(true);
                            } else {
                                audioPlayer.stop2();
                                AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                audioPlayer.open2(record);
                                record.is_playing.set(true);
                                record.play_progress.set(0);
                                holder.currentTimeText.setText("00:00");
                            }
                        }
                    } else {
                        if (currentPlayingRecord != null) {
                            currentPlayingRecord.is_playing.set(false);
                        }
                        audioPlayer.stop2();
                        AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                        audioPlayer.open2(record);
                        record.is_playing.set(true);
                        record.play_progress.set(0);
                        holder.currentTimeText.setText("00:00");
                    }

                }
            });
            // Every row's seek bar reports to the adapter, which seeks the single shared player;
            // the time text it updates belongs to currentHolder, not necessarily this row.
            AppCompatSeekBar seekBar = (AppCompatSeekBar) holder.getBinding().getRoot().findViewById(R.id.seek_bar_controls);
            seekBar.setOnSeekBarChangeListener(this);
            // setVariable ignores ids the layout does not declare, so these numbers have to equal
            // the item layout's generated variable ids.
            holder.getBinding().setVariable(1, record);
            holder.getBinding().setVariable(2, new ItemClickListener());
            // Applies the bindings immediately rather than on the next frame, so a reused row
            // shows this record's values, not the previous record's, before it is drawn.
            holder.getBinding().executePendingBindings();
        }

        /**
         * View type 0 gets the header layout and any other type gets the favourite item layout;
         * both are wrapped in the same RecordViewHolder.
         */
        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final ViewDataBinding binding;
            if (viewType == 0) {
                binding = DataBindingUtil.inflate(inflater, R.layout.fragment_record_item_header, parent, false);
            } else  {
                binding = DataBindingUtil.inflate(inflater, R.layout.record_list_item_fragment_favourite, parent, false);
            }

            return new RecordViewHolder<>(binding);
        }

        /**
         * Private, so only the enclosing fragment creates it. It registers for player events right
         * away, so each adapter created needs a later unregisterPlayerListeners call, which
         * onDestroy makes.
         */
        private RecordListAdapter(Activity activity) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.records = new ArrayList<>();
            this.progressHandler = new ProgressHandler(this);
            this.mediaManager = MessageDispatcher.getInstance();
            this.registerPlayerListeners();

        }

        // player event codes this adapter listens to
        public void registerPlayerListeners() {
            // unregisterPlayerListeners removes the same six codes; a code added here needs a
            // matching removal there.
            mediaManager.addPlayerListener(1002, this);
            mediaManager.addPlayerListener(1004, this);
            mediaManager.addPlayerListener(1008, this);
            mediaManager.addPlayerListener(1010, this);
            mediaManager.addPlayerListener(1009, this);
            mediaManager.addPlayerListener(1003, this);
        }


        /**
         * Replaces the contents rather than keeping the caller's list, so later changes to the
         * argument list do not affect the adapter. For each record it copies display_name into the
         * observable and sets download status 1 or 3, then sorts newest first. Null or empty input
         * leaves an empty list, showing only the header row.
         */
        public void setRecords(List<RecordInfo> records) {
            this.records.clear();
            if (records != null && records.size() > 0) {
                this.records.addAll(records);

                for (RecordInfo item : this.records) {
                    item.display_nameObserver.set(item.display_name);

                    if (item.needDownloaded(getActivity())) {
                        item.download_status.set(1);
                    } else {
                        item.download_status.set(3);
                        // File size is read only for records that already have a local file.
                        item.file_size.set(
                                FileSizeUtils.getFileSize(item.generateRecordCompletePath(getActivity()), 2));
                    }


                }
                Collections.sort(this.records, new StartTimeComparator());


            }
            this.notifyDataSetChanged();
        }

        /**
         * Mirror of registerPlayerListeners, using the same six codes.
         */
        public void unregisterPlayerListeners() {
            mediaManager.removePlayerListener(1002, this);
            mediaManager.removePlayerListener(1004, this);
            mediaManager.removePlayerListener(1008, this);
            mediaManager.removePlayerListener(1010, this);
            mediaManager.removePlayerListener(1009, this);
            mediaManager.removePlayerListener(1003, this);
        }

        /**
         * Drives the one-second loop. It writes the position in whole seconds into the record's
         * play_progress and the millisecond time into currentHolder. For example, 61500 ms sets
         * progress 61, and 61500 is formatted for the text. It reschedules itself with message 100
         * only while the player is playing, so the loop ends when playback stops until an event
         * restarts it.
         */
        void updateProgress() {

            int current_play_position = audioPlayer.getCurrentPosition();
            int current_play_second = current_play_position / 1000;
            RecordInfo record = audioPlayer.getCurrentRecord();

            if (record != null)
                record.play_progress.set(current_play_second);

            if (getCurrentHolder() != null) {
                getCurrentHolder().currentTimeText.setText(TextUtil.formatDuration((long) current_play_position));
            }


            if (audioPlayer.isPlaying() && progressHandler != null) {
                progressHandler.sendEmptyMessageDelayed(100, 1000);
            }
        }

        /**
         * Codes 1002 and 1008 trigger one progress update: 1002 also marks the current record not
         * playing and seeks to 0, and 1008 marks it playing. Codes 1004, 1009 and 1010 only mark
         * it not playing. Code 1003 is registered but has no case, so it changes nothing here.
         */
        @Override
        public void handlePlayerEvent2(Message msg) {
            switch (msg.what) {
                case 1002:
                    if (audioPlayer.getCurrentRecord() != null)
                        audioPlayer.getCurrentRecord().is_playing.set(false);

                    audioPlayer.seekTo(0);
                    progressHandler.sendEmptyMessage(100);
                    break;
                case 1008:
                    progressHandler.sendEmptyMessage(100);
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
            }
        }

        @Override
        public int getItemCount() {
            // Counts the header, so an empty record list still returns 1; it returns 0 only when
            // records is null.
            return records == null ? 0 : records.size() + headerCount;
        }


        @Override
        public int getItemViewType(int position) {
            // While headerCount is 1, only position 0 is a header.
            if (position < headerCount) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Used by setRecords. Long.compare gives the sign without the overflow that subtracting
         * two long times and casting the result could produce.
         */
        private class StartTimeComparator implements Comparator<RecordInfo> {
            @Override
            public int compare(RecordInfo o1, RecordInfo o2) {
                // Sorts newest first by StartTime; equal StartTime values return 0.
                return Long.compare(o2.StartTime, o1.StartTime);
            }
        }

        /*
         * Callback method to be invoked when the progress level is changed by
         * seeking.
         * @param seekBar The SeekBar whose progress has changed
         * @param progress The current progress level. This will be in the range
         * 0..max where max was set by {@link ProgressBar#setMax(int)}. (The
         * default value for max is 100.)
         * @param fromUser True if the progress change was initiated by the user.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Progress is in whole seconds, so 42 seeks to 42000 ms
            // and shows that time in currentHolder.
            if (fromUser) {
                audioPlayer.seekTo(progress * 1000);

                if (getCurrentHolder() != null) {
                    getCurrentHolder().currentTimeText.setText(TextUtil.formatDuration((long) progress * 1000));
                    // Dragging to the last whole second while not playing rewinds to 0 and resets
                    // the text and progress; for example, a 90500 ms record ends at second 90.
                    if (progress == audioPlayer.getDuration() / 1000 && !audioPlayer.isPlaying()) {
                        if (audioPlayer.getCurrentRecord() != null) {
                            audioPlayer.getCurrentRecord().play_progress.set(0);
                        }
                        audioPlayer.seekTo(0);
                        getCurrentHolder().currentTimeText.setText("00:00");
                    }
                }
            }
        }

        /**
         * Holds the adapter weakly, so a queued delayed message does not keep it alive. Message
         * 100 runs updateProgress and other messages are ignored. The handler is created on the
         * main thread with the adapter, so its work can touch views.
         */
        class ProgressHandler extends Handler {

            final WeakReference<RecordListAdapter> adapterRef;


            ProgressHandler(RecordListAdapter adapter) {
                adapterRef = new WeakReference<>(adapter);
            }

            @Override
            public void handleMessage(Message msg) {
                RecordListAdapter adapter = adapterRef.get();
                if (adapter == null) {
                    return;
                }
                if (msg.what == 100) {
                    adapter.updateProgress();
                }
            }
        }

        /**
         * After a tap, the click listener scans all records and reports to the activity whether
         * every one is checked: 3 of 3 gives true and 2 of 3 gives false. An empty list reports
         * true.
         */
        private void bindSelectAll(final AppCompatCheckBox check) {
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean checkAll = true;
                    for (RecordInfo ri : records) {
                        if (!ri.checked.get()) {
                            checkAll = false;
                            break;
                        }
                    }

                    if (getActivity() != null) {
                        ((RecordVoiceListActivity) getActivity()).setSelectAllState(checkAll);
                    }

                }
            });
        }


    }


    /**
     * Public so data-bound layouts can call it: item buttons pass their record to
     * onItemButtonClick, and the bottom bar calls onBottomButtonClick.
     */
    public class ItemClickListener {
        public void onItemButtonClick(View view, RecordInfo record) {
            switch (view.getId()) {
                case R.id.tv_delete_btn:
                    // A single-item delete is wrapped in a list so it shares the confirmation and
                    // request path used for multi-select delete.
                    List<RecordInfo> delRecords = new ArrayList<>();
                    delRecords.add(record);
                    showDeleteConfirm(delRecords);
                    break;

                case R.id.tv_edit:
                    // Pauses playback first, so the rename dialog does not open over a playing
                    // record.
                    PlayerController audioPlayer = PlayerController.getInstance(getActivity());
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.pause2();
                    }

                    showRenameDialog(record);
                    break;

                case R.id.tv_share_btn:
                    // Share also pauses playback first; CallUtils builds and starts the share
                    // itself.
                    PlayerController audioPlayer2 = PlayerController.getInstance(getActivity());
                    if (audioPlayer2.isPlaying()) {
                        audioPlayer2.pause2();
                    }

                    AnalyticsTracker.logEvent(getActivity(), "click_recorder_share");
                    CallUtils.shareRecording(record, getActivity());
                    break;
            }
        }

        /**
         * Pauses playback, ignores null or empty lists, and does not stack a second dialog while
         * one is showing. Confirming leaves edit mode first and then starts deleteRecords; records
         * are removed locally only if the server reports success.
         */
        private void showDeleteConfirm(final List<RecordInfo> records) {
            PlayerController audioPlayer = PlayerController.getInstance(getActivity());
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause2();
            }

            if (records == null || records.size() <= 0) return;

            if (deleteDialog != null && deleteDialog.isShowing()) {
                return;
            }

            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_record_title);
            TextView contentView = new TextView(getActivity());
            builder.setContentView(contentView);
            builder.setPositiveText(R.string.dialog_ok);
            builder.setPositiveColor(R.color.edit_dialog_positive_color);
            builder.setNegativeText(R.string.dialog_cancel);
            builder.setNegativeColor(R.color.dialog_text_gray);
            builder.setTitleColor(R.color.text_fun_profile_setting_item_color);

            builder.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onPositive(CustomDialog dialog) {
                    finishEditing();
                    deleteRecords(records);
                    dialog.dismiss();
                }

                @Override
                public void onNegative(CustomDialog dialog) {
                    dialog.dismiss();
                }
            });

            deleteDialog = builder.build();

            // The content is a bare TextView, so its text, size and colour are set after build
            // through getContentView.
            TextView content = (TextView) deleteDialog.getContentView();
            content.setText(R.string.delete_record_content);
            // getDimensionPixelSize already returns pixels, so the PX unit keeps the size from
            // being scaled twice.
            content.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_huge));
            content.setTextColor(getResources().getColor(R.color.md_gray_0));

            // Gravity is set on the window attributes before show, so the dialog opens centred.
            deleteDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

            deleteDialog.show();
        }

        /**
         * updatedRecords is a new list for each dialog and receives the record only on a valid
         * confirm. The keyboard is requested 100 ms after show, once the dialog window exists.
         */
        private void showRenameDialog(final RecordInfo record) {
            final List<RecordInfo> updatedRecords = new ArrayList<>();
            updatedRecords.clear();
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
            builder.setTitle(R.string.edit_note);
            builder.setContentLayout(R.layout.text_in_preview_dialog);
            builder.setPositiveText(R.string.dialog_ok);
            builder.setNegativeText(R.string.dialog_cancel);
            builder.setTitleColor(R.color.black_87_alpha);

            builder.setCancelable(false);
            builder.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onPositive(CustomDialog dialog) {
                    // An empty name shows a toast and does not dismiss the dialog here. A
                    // non-empty name is written to display_name, to the observable and through the
                    // setter, saved on the record and through RecordInfoManager; then the dialog
                    // closes and the keyboard is hidden.
                    String newName = nameEditText.getText().toString();
                    if (!TextUtils.isEmpty(newName)) {
                        record.display_name = newName;
                        record.display_nameObserver.set(record.display_name);
                        record.setDisplay_name(newName);
                        record.save();
                        updatedRecords.add(record);
                        RecordInfoManager.getInstance(getActivity()).saveRecords(updatedRecords);
                        renameDialog.dismiss();
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        imm.hideSoftInputFromWindow(dialog.getContentView().getWindowToken(), 0);
                    } else {
                        Toast.makeText(getActivity(), R.string.content_cannot_be_empty, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onNegative(CustomDialog dialog) {
                    renameDialog.dismiss();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    imm.hideSoftInputFromWindow(dialog.getContentView().getWindowToken(), 0);
                }
            });

            renameDialog = builder.build();
            // The content layout's root is the EditText, so getContentView is cast directly; the
            // positive button reads the new name from this field.
            nameEditText = (EditText) renameDialog.getContentView();
            // Prefills the field with the currently shown name, which includes any earlier rename.
            nameEditText.setText(record.display_nameObserver.get());
            renameDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

            renameDialog.show();
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            nameEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    imm.showSoftInput(nameEditText, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
        }

        /**
         * Delete collects the checked records in list order and asks for confirmation only if at
         * least one is checked. The empty-state button posts ShowTargetFragEvent(0, null) on
         * EventBus and finishes the activity.
         */
        public void onBottomButtonClick(View view) {
            switch (view.getId()) {
                case R.id.delete_btn:
                    List<RecordInfo> deleteItems = new ArrayList<>();
                    for (RecordInfo record : adapter.getRecords()) {
                        if (record.checked.get()) {
                            deleteItems.add(record);
                        }
                    }
                    if (deleteItems.size() > 0)
                        showDeleteConfirm(deleteItems);
                    break;

                case R.id.empty_btn:
                    AnalyticsTracker.logEvent(getContext(), "click_mine_recorder_calls_go");

                    EventBus.getDefault().post(new ShowTargetFragEvent(0, null));
                    getActivity().finish();

                    break;

            }
        }

    }

    /**
     * Static with a weak reference, so pending messages do not hold the fragment; once the
     * reference is cleared, each message does nothing.
     */
    private static class ReminderHandler extends Handler {

        WeakReference<RecordListFragment> fragmentRef;
        /**
         * Reassigned on every message and read inside the tip's close listener, which therefore
         * uses the fragment that handled the latest message.
         */
        RecordListFragment fragment;

        ReminderHandler(RecordListFragment frag) {
            this.fragmentRef = new WeakReference<>(frag);
        }

        // 2: refresh the list after a deletion, 3: show the download reminder
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            fragment = fragmentRef.get();
            if (fragment == null) return;
            switch (msg.what) {
                // Rebinds all rows and updates the empty layout and menu after onDeleteResponse
                // has changed the list.
                case 2:
                    fragment.adapter.notifyDataSetChanged();
                    fragment.updateEditButtons();
                    break;
                // Can arrive once for each bound row with an expiry of five days or less. Each
                // time it shows the tip and sets the close listener again, unless the user has
                // already closed it.
                case 3:
                    if (!fragment.downloadTipDismissed) {
                        fragment.binding.tipLayout.setVisibility(View.VISIBLE);
                        fragment.binding.tipText.setText(R.string.remind_record_download);
                        fragment.binding.tipClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fragment.binding.tipLayout.setVisibility(View.GONE);
                                fragment.downloadTipDismissed = true;
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * remainTime is parsed with Integer.parseInt, so it must be a plain integer day count. The
     * same count selects the plural form and fills it in. For example, "3" uses secondary_olor_red
     * and sends message 3, while "12" uses the hint colour and sends nothing.
     */
    private void showExpiredTime(String remainTime, TextView expiredView) {
        if (remainTime != null) {
            expiredView.setVisibility(View.VISIBLE);
            int days = Integer.parseInt(remainTime);
            expiredView.setText(getResources().getQuantityString(R.plurals.recorded_expired_time, days, days));
            expiredView.setTextColor(getResources().getColor(days <= 5 ? R.color.secondary_olor_red : R.color.searchbox_hint_text_color));
            //Notice user that he must download the records which will be auto deleted soon
            if (adapter.getItemCount() > 1) {
                if (handler != null && days <= 5) {
                    handler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Queries every stored record for the current uid, keeps those marked favourite, and passes
     * them to the adapter and to favouriteRecords. When the query returns nothing at all, the
     * adapter keeps its previous contents, and refreshWhenVisible clears it in that case. A
     * non-empty query with no favourites still empties the adapter, since setRecords then receives
     * an empty list.
     */
    public void loadFavouriteRecords(){
        final CommonUser user = CommonUser.getCurrentUser();
        allRecords = RecordInfoManager.getInstance(getActivity()).queryRecords(user.getUid());
        List<RecordInfo> recordInfoList = new ArrayList<>();
        recordInfoList.clear();
        if(allRecords.size() >0 ){
            for(int i=0;i<allRecords.size();i++){
                if(allRecords.get(i).isFavourite()){
                    recordInfoList.add(allRecords.get(i));
                }
            }
            favouriteRecords.clear();
            favouriteRecords.addAll(recordInfoList);
            adapter.setRecords(recordInfoList);
        }

        updateEditButtons();

    }

    /**
     * Reloads from storage each time the page becomes visible after view creation. If the user has
     * no stored records at all, it clears the adapter, a case that loadFavouriteRecords skips.
     */
    private void refreshWhenVisible(boolean visible) {
        if (viewCreated && visible) {
            loadFavouriteRecords();
            if(allRecords.size() ==0){
                adapter.setRecords(null);
                adapter.notifyDataSetChanged();
                updateEditButtons();
            }

        }
    }


}
