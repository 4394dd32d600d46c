/*
 * Shows the signed-in user's call recordings in a list with a header row, keeps them in step with
 * the server, and lets the user play, rename, favourite, share and delete them. On view creation
 * it loads local records from RecordInfoManager into the adapter, then posts a signed request for
 * the server list. The reply is parsed into serverRecords and handed to FragmentUiHandler, whose
 * message 1 runs syncRecords to merge it into local storage and reload the adapter. Edit mode,
 * search, select-all and their cancels arrive as local broadcasts, and the host activity is cast
 * to RecordVoiceListActivity. Playback goes through the shared PlayerController, and the inner
 * adapter listens to MessageDispatcher player events and polls progress once a second while
 * playing.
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
import android.widget.CheckBox;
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

import com.lorrivel.CipherUtils;
import com.common.firebase.database.CommonUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinono.callfree.binding.AllRecordListBinding;
import com.prinono.callfree.external.widget.dialog.CustomDialog;
import com.prinono.callfree.modules.dialog.BaseDialog;
import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.entity.RecordInfos;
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
import com.prinono.callfree.util.SettingsStore;
import com.prinono.callfree.util.toast.ToastHelper;
import com.textfun.text.free.call.R;

import app.net.sign.RequestSigner;
import app.util.AnalyticsTracker;
import app.util.LinkLogger;
import app.util.TextUtil;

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

/**
 * Its fields are shared by the fragment, its inner adapter and the two handlers. initViews creates
 * the binding, adapter and player, and initData creates the HTTP client, handler and loading
 * dialog. onCreateView runs both, and it must have run before any broadcast, click or network
 * callback touches these fields.
 */
public class AllRecordListFragment extends Fragment {

    /**
     * True between enterEditMode and clearEditState or exitEditMode; while it is set, tapping a
     * row toggles its checked flag instead of downloading or playing.
     */
    private boolean editMode;
    /**
     * Records whose favourite flag was toggled; each toggle appends the item and the whole list is
     * passed to saveRecords again.
     */
    List<RecordInfo> favouriteChanges = new ArrayList<>();
    private CustomDialog editDialog;
    private Dialog loadingDialog;
    private CustomDialog deleteDialog;
    private CustomDialog favouriteDialog;
    private AllRecordListBinding binding;
    private EditText editText;
    private RecordListAdapter adapter;
    /**
     * Local copy of the user's records as read from RecordInfoManager; syncRecords matches server
     * entries against it by CallUUID and uid, while the adapter keeps its own sorted copy.
     */
    private List<RecordInfo> records = new ArrayList<>();
    /**
     * Latest non-empty server list, filled by parseRecordList and read by syncRecords when
     * FragmentUiHandler handles message 1.
     */
    private List<RecordInfo> serverRecords = new ArrayList<>();
    private PlayerController player;
    private RequestSigner httpClient;
    /**
     * Set by initData; loadIfVisible does nothing until then, because setUserVisibleHint can be
     * called before the view and adapter exist.
     */
    private boolean loaded = false;
    /**
     * A single receiver instance, registered in initData and unregistered in onDestroyView.
     */
    private RecordActionReceiver actionReceiver = new RecordActionReceiver();
    /**
     * Carries work back to the fragment by message code: 1 syncs records, 2 refreshes the list
     * after a delete, 3 shows the expire tip, 4 shows the favourite hint.
     */
    private FragmentUiHandler uiHandler;
    public static boolean sActive;

    /**
     * Leaves edit mode for the cancel broadcast. Unlike exitEditMode it checks for a missing or
     * empty adapter and does not call back into the activity.
     */
    private void clearEditState() {
        editMode = false;
        // With no items the edit bar keeps its current visibility, but editMode is still cleared
        // above.
        if (adapter != null && adapter.getItemCount() > 0) {
            binding.editBar.setVisibility(View.GONE);
            List<RecordInfo> list = adapter.getRecords();
            for (RecordInfo record : list) {
                record.edit_status.set(false);
                record.checked.set(false);
            }
        }
    }

    //復原未選
    private void uncheckAll() {
        // Clears only the checked flags; edit_status stays set, so rows remain selectable and edit
        // mode continues.
        List<RecordInfo> list = adapter.getRecords();
        for (RecordInfo record : list) {
            record.checked.set(Boolean.FALSE);
        }
    }

    /**
     * Leaves edit mode after a delete is confirmed. It hides the bar, resets each row's edit and
     * checked flags, and tells the activity so its toolbar leaves edit mode too. The adapter is
     * used without a null check, so initViews must have run.
     */
    private void exitEditMode() {
        editMode = false;
        binding.editBar.setVisibility(View.GONE);
        List<RecordInfo> list = adapter.getRecords();
        for (RecordInfo record : list) {
            record.edit_status.set(false);
            record.checked.set(Boolean.FALSE);
        }
        // When the fragment is detached only the local state is reset.
        if (null != getActivity()) {
            ((RecordVoiceListActivity) getActivity()).exitEditMode();
        }
    }

    /**
     * The dismiss call is wrapped because it can throw once the dialog's window is gone, for
     * example while the activity finishes; the exception is only printed.
     */
    private void dismissLoading() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onDestroy. Any exception from a dialog whose window is gone is swallowed so
     * teardown continues. The favourite dialog is not dismissed here.
     */
    private void dismissDialogs() {
        try {
            dismissLoading();
            if (null!=editDialog &&editDialog.isShowing()) {
                editDialog.dismiss();
            }
            if (null!=deleteDialog && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs only when the adapter has at least one item, and the header alone counts as one. The
     * activity menu is enabled only when real records exist, rename shows only for a header-only
     * list, and the list is made visible. Example: 3 records give a count of 4, so the menu is
     * enabled and rename hidden; 0 records give 1, so the menu is disabled and rename shown.
     */
    private void updateEditBar() {
        if (null != adapter && adapter.getItemCount() > 0) {
            setActivityEditMode(adapter.getItemCount() != 1);

            binding.renameButton.setVisibility(adapter.getItemCount() == 1 ? View.VISIBLE : View.GONE);

            binding.recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs after the server answers a delete request. Only a JSON body with result true leads to
     * changes. For each requested record it deletes the audio file, removes the record from both
     * the fragment list and the adapter list (matched with equals), posts a refresh, then deletes
     * the stored rows. Malformed JSON or a false result leaves everything unchanged; errors are
     * only printed.
     */
    private void onDeleteSuccess(String data, List<RecordInfo> requestedDeleteRecords) {
        try {
            if (null != data) {
                JSONObject obj = new JSONObject(new String(data));
                if (obj.optBoolean("result", false)) {//delete success
                    //delete local record files
                    File f;
                    for (RecordInfo record : requestedDeleteRecords) {
                        f = new File(record.generateRecordCompletePath(getActivity()));
                        if (null != f && f.exists()) {
                            f.delete();
                        }
                        if (records.contains(record)) records.remove(record);
                        adapter.getRecords().remove(record);
                    }
                    // The refresh goes through the handler as message 2, which calls
                    // notifyDataSetChanged and updateEditBar once after all removals.
                    uiHandler.sendEmptyMessage(2);
                    // delete from local storage
                    RecordInfoManager.getInstance(getActivity()).deleteRecords(requestedDeleteRecords);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * seconds must be a whole-number string, or parseInt throws out of onBindViewHolder. On null
     * nothing is changed, so the view keeps whatever visibility and text it had from an earlier
     * bind. Example: "3" gives red text and posts the expire tip, "12" gives the hint colour and
     * no tip.
     */
    private void showExpireTime(String seconds, TextView tView) {
        if (null != seconds) {
            tView.setVisibility(View.VISIBLE);
            int expireTime = Integer.parseInt(seconds);
            tView.setText(getResources().getQuantityString(R.plurals.recorded_expired_time, expireTime, expireTime));
            tView.setTextColor(getResources().getColor(expireTime <= 5 ? R.color.secondary_olor_red : R.color.searchbox_hint_text_color));
            // A count above 1 means at least one real record besides the header row.
            if (adapter.getItemCount() > 1 && null != uiHandler) {
                if (expireTime <= 5) {
                    uiHandler.sendEmptyMessage(3);//show expire tip
                }
            }
        }
    }

    /**
     * 第一次进入时
     */
    private void assignDisplayNames(List<RecordInfo> records) {
        // Used when no local records exist yet. Names count down from the list size, so the first
        // entry gets the highest number: three records are named 3, 2, 1. The count is stored as
        // radioCounter so later batches continue from it, and the named records are then saved
        // locally.
        for (int i = 0; i < records.size(); i++) {
            records.get(i).setDisplay_name(getResources().getString(R.string.recorded_list, "" + (records.size() - i)));
        }
        //保存记录数到 radioCounter
        SettingsStore.getInstance().putInt("radioCounter", records.size());
        RecordInfoManager.getInstance(getActivity()).saveRecords(records);
    }

    /**
     * Names newly found server records by continuing after radioCounter, then raises the counter
     * by the batch size. Example: with a counter of 5, two new records are named 7 and 6, and the
     * counter becomes 7. The records are saved before the counter is updated.
     */
    private void assignDisplayNamesWithOffset(List<RecordInfo> records) {
        int count = SettingsStore.getInstance().getInt("radioCounter");
        for (int i = 0; i < records.size(); i++) {
            records.get(i).setDisplay_name(getResources().getString(R.string.recorded_list, "" + (records.size() + count - i)));
        }
        RecordInfoManager.getInstance(getActivity()).saveRecords(records);
        SettingsStore.getInstance().putInt("radioCounter", records.size() + count);
    }

    /**
     * Entry point for the record-list reply; the spinner is closed before parsing so it disappears
     * even if parsing fails.
     */
    private void onRecordListResponse(String recordsInfo) {
        dismissLoading();
        parseRecordList(recordsInfo);
    }

    /**
     * Parses the reply with Gson into RecordInfos. Only when result equals the string "true" and
     * data is non-empty does it replace serverRecords and post message 1. An empty list, another
     * result or unparsable JSON keeps the previous serverRecords and triggers no sync; errors are
     * ignored.
     */
    private void parseRecordList(String recordsInfo) {
        if (null != recordsInfo) {
            try {
                Gson gson = new Gson();
                String result = new String(recordsInfo);
                RecordInfos recordInfos = gson.fromJson(result, new TypeToken<RecordInfos>() {
                }.getType());
                if (null != recordInfos && recordInfos.result.equals("true")) {
                    List<RecordInfo> records = recordInfos.data;
                    if (null != records && records.size() > 0) {
                        serverRecords.clear();
                        serverRecords.addAll(recordInfos.data);
                        uiHandler.sendEmptyMessage(1);//刷新record，同步纪录资料
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles a tap on the search bar: pauses the shared player if it is playing and hides the
     * play controls of the record it currently holds.
     */
    private void stopCurrentPlayback() {
        PlayerController playerController = PlayerController.getInstance(getActivity());
        if (playerController.isPlaying()) {
            playerController.pause2();
        }
        if (player != null) {
            RecordInfo info = player.getCurrentRecord();
            if (info != null) {
                info.play_show.set(false);
            }
        }
    }

    /**
     * Filters by marking rows gone instead of removing them, so list contents and positions stay
     * the same and onBindViewHolder collapses hidden rows to zero size. An empty key shows every
     * row. Otherwise a row stays visible only if its display name contains the key, compared
     * case-sensitively. Rows with an empty name keep their previous visibility. A missing extra
     * changes nothing.
     */
    private void filterBySearchKey(Context context, Intent intent) {
        String key = intent.getStringExtra("searchKey");
        if (null != key && adapter != null && adapter.getItemCount() > 0) {
            List<RecordInfo> list = adapter.getRecords();
            String existName;
            for (RecordInfo info : list) {
                if (TextUtils.isEmpty(key)) {
                    info.gone.set(false);
                } else {
                    existName = info.display_nameObserver.get();
                    if (!TextUtils.isEmpty(existName)) {
                        info.gone.set(!existName.contains(key));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void selectAll() {
        // Changes only the checked flags, not edit_status or editMode.
        List<RecordInfo> list = adapter.getRecords();
        for (RecordInfo record : list) {
            //全選
            record.checked.set(true);
        }
    }

    /**
     * Public entry for deleting on the server; local files and rows are removed only in
     * onDeleteSuccess once the server confirms. Without network it shows a toast and stops. The
     * request carries uid, the CallUUIDs as a JSON array and an md5 over uid, app signature hash
     * and the CipherUtils key.
     */
    public void deleteRecords(final List<RecordInfo> requestedDeleteRecords) {
        if (!CallIntents.isNetworkAvailable(getActivity())) {
            ToastHelper.makeText(getActivity(), getResources().getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsTracker.logEvent(getActivity(), "click_recorder_delete");

        try {
            if (null != loadingDialog) {
                loadingDialog.show();
            }
            CommonUser currentUser = CommonUser.getCurrentUser();
            String uuidJson = buildCallUuidJson(requestedDeleteRecords);
            RequestParams params = new RequestParams();
            String uid = currentUser.getUid();
            params.put("uid", uid);
            params.put("uuid_list", uuidJson);
            String signStr = RequestSigner.md5((uid + CallUtils.getAppSignatureHashFor(getActivity()) + CipherUtils.getCipherKeyFromJNI()).getBytes());
            params.put("md5", signStr);
            // The shared signer receives the uid and a fresh timestamp before each post.
            httpClient.addSignedParams(currentUser.getUid(), CommonUser.getTimestampStr());
            // 5000 ms timeout. On failure only the loading dialog is closed, and the records stay
            // listed.
            httpClient.setTimeout(5000);
            // A BaseDialog instance, with onSuccess and onFailure overridden below, serves as the
            // response handler.
            httpClient.post("https://api.service.example/deleteRecord.php", params, (new BaseDialog(getActivity(), 2) {
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    dismissLoading();
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    // A reply that arrives while the activity is finishing is dropped without
                    // touching dialogs or lists.
                    if (AllRecordListFragment.this.getActivity().isFinishing()) return;
                    dismissLoading();
                    onDeleteSuccess(new String(response), requestedDeleteRecords);
                }

            }));
        } catch (Exception e) {
            e.printStackTrace();
            LinkLogger.warn("AllRecordListFragment", "exception: " + e.getMessage());
        }
    }

    /**
     * Merges serverRecords into local storage. When local records exist, a server record with no
     * local match by CallUUID for the current uid is collected for insertion and named with the
     * counter offset. A matching local record whose expired value differs takes the server value
     * and is written with updateExpired. With no local records, every server record is named and
     * saved. The adapter is then reloaded from RecordInfoManager.
     */
    private void syncRecords() {
        if (null != serverRecords && serverRecords.size() > 0) {
            if (null != records && records.size() > 0) {
                List<RecordInfo> insertRecords = new ArrayList<>();
                List<RecordInfo> updateFValues = new ArrayList<>();
                boolean startTimeFlag, endTimeFlag;
                CommonUser user = CommonUser.getCurrentUser();
                for (RecordInfo record : serverRecords) {
                    startTimeFlag = false;
                    for (RecordInfo info : records) {
                        // A match needs the same CallUUID and a local row owned by the signed-in
                        // uid; local rows belonging to another user never count as a match.
                        if (TextUtils.equals(record.CallUUID, info.CallUUID) && TextUtils.equals(info.uid, user.getUid())) {
                            startTimeFlag = true;
                        }
                    }
                    if (!startTimeFlag) {
                        //if no same CallUUID found, then add to local for download list
                        insertRecords.add(record);
                    }
                    for (RecordInfo local : records) {
                        endTimeFlag = false;
                        if (TextUtils.equals(record.CallUUID, local.CallUUID) && TextUtils.equals(local.uid, user.getUid())) {
                            endTimeFlag = true;
                        }
                        // expired is compared as integers, so both sides must parse as whole
                        // numbers; "05" and "5" count as equal and cause no update.
                        if (endTimeFlag && Integer.parseInt(record.expired) != Integer.parseInt(local.expired)) {
                            local.setExpired(record.expired);
                            updateFValues.add(local);
                        }
                    }
                }
                if (insertRecords.size() > 0) {
                    assignDisplayNamesWithOffset(insertRecords);
                }
                if (updateFValues.size() > 0) {
                    RecordInfoManager.getInstance(getActivity()).updateExpired(updateFValues);
                }
            } else {//第一次进入纪录列表页面
                assignDisplayNames(serverRecords);
            }
            // Reloads from local storage, so the list shows the names and expiry values just saved
            // rather than the raw server objects.
            List<RecordInfo> records = RecordInfoManager.getInstance(getActivity()).queryRecords(CommonUser.getCurrentUser().getUid());
            if (null != records) {
                this.records.clear();
                this.records.addAll(records);
                adapter.setRecords(this.records);
            }
        }
        // Runs even when the server list was empty, so the edit bar and menu still match the
        // current adapter.
        updateEditBar();
    }

    /**
     * Requests the user's record list, signed the same way as deleteRecords but without uuid_list.
     * Without network it shows a toast and returns, leaving the locally loaded list on screen.
     * Success goes to onRecordListResponse, and failure only closes the spinner.
     */
    public void fetchRecordList() {
        if (!CallIntents.isNetworkAvailable(getActivity())) {
            ToastHelper.makeText(getActivity(), getResources().getString(R.string.network_is_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            if (null != loadingDialog) {
                loadingDialog.show();
            }
            CommonUser user = CommonUser.getCurrentUser();
            RequestParams params = new RequestParams();
            String uid = user.getUid();
            params.put("uid", uid);
            String signStr = RequestSigner.md5((uid + CallUtils.getAppSignatureHashFor(getActivity()) + CipherUtils.getCipherKeyFromJNI()).getBytes());
            params.put("md5", signStr);
            httpClient.addSignedParams(user.getUid(), CommonUser.getTimestampStr());
            //url, params, responseHandler
            httpClient.setTimeout(5000);
            httpClient.post("https://api.service.example/getRecordList.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int status, Header[] headers, byte[] response) {
                    onRecordListResponse(new String(response));
                }
                @Override
                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                    dismissLoading();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            LinkLogger.warn("AllRecordListFragment", "exception: " + e.getMessage());
        }
    }

    /**
     * Handles the edit broadcast. It pauses playback and hides the current record's controls
     * first, then, if any records exist, shows the edit bar and makes every row selectable and
     * unchecked. With no records, editMode stays false.
     */
    public void enterEditMode() {
        PlayerController playerController = PlayerController.getInstance(getActivity());
        if (playerController.isPlaying()) {
            playerController.pause2();
        }
        RecordInfo current = player.getCurrentRecord();
        if (current != null) {
            current.play_show.set(false);
        }
        if (null != adapter.getRecords() && adapter.getRecords().size() > 0) {
            binding.editBar.setVisibility(View.VISIBLE);
            editMode = true;
            for (RecordInfo info : adapter.getRecords()) {
                info.edit_status.set(true);//可以勾选选取
                info.checked.set(false);
            }
        }
    }

    /**
     * initViews must run first, because initData sets records on the adapter and attaches it to
     * the RecyclerView from the inflated binding.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        initViews(inflater, container);
        initData();
        return binding.getRoot();
    }

    /**
     * Tears down what initViews and initData set up: it closes the dialogs, stops the shared
     * player, removes the adapter's MessageDispatcher listeners and cancels pending requests made
     * with this activity as context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dismissDialogs();
        player.stop2();
        if (adapter != null) {
            adapter.unregisterListeners();
        }
        httpClient.cancelRequests(getActivity(), true);
    }

    /**
     * Removes the receiver registered during onCreateView, which ties its lifetime to the
     * fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
    }

    /**
     * Pauses rather than stops the shared player, so the current record stays loaded when the
     * screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        PlayerController playerController = PlayerController.getInstance(getActivity());
        if (playerController.isPlaying()) {
            playerController.pause2();
        }
    }

    /**
     * Rechecks each row's file on return. Rows that still need a download get download_status 1
     * and lose their play controls; the others get 3.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != adapter && null != adapter.getRecords()) {
            for (RecordInfo info : adapter.getRecords()) {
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
     * May be called before onCreateView, which is why loadIfVisible checks loaded first.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        loadIfVisible(isVisibleToUser);
    }

    /**
     * Serialises the CallUUIDs of the given records, in list order, as a JSON array of strings; an
     * empty list gives [].
     */
    private String buildCallUuidJson(List<RecordInfo> records) {
        List<String> uuidList = new ArrayList<>();
        for (RecordInfo record : records) {
            uuidList.add(record.CallUUID);
        }

        CommonUser user = CommonUser.getCurrentUser();
        Gson gson = new Gson();
        return gson.toJson(uuidList);
    }

    /**
     * The order matters. The client, handler and dialog must exist before fetchRecordList. Local
     * records are shown first, so the list is filled while the request is pending. loaded is set
     * so later visibility changes reload from storage.
     */
    private void initData() {
        httpClient = RequestSigner.getInstance();
        uiHandler = new FragmentUiHandler(this);
        loadingDialog = DialogUtils.createLoadingDialog(getActivity(), getString(R.string.Waiting));
        loaded = true;
        CommonUser user = CommonUser.getCurrentUser();
        List<RecordInfo> localRecords = RecordInfoManager.getInstance(getActivity()).queryRecords(user.getUid());
        records.clear();
        if (localRecords != null && localRecords.size() > 0) {
            records.addAll(localRecords);
        }
        adapter.setRecords(records);
        updateEditBar();//第一次进入页面时要处理的局部样式刷新
        binding.recyclerView.setAdapter(adapter);//爲RecyclerView添加 adapter
        // Registered before the fetch, so edit and search broadcasts take effect even while the
        // request is pending.
        registerReceiver();
        fetchRecordList();
    }

    /**
     * Inflates the data-bound layout and creates the adapter. The adapter registers its player
     * listeners in its constructor, so each view creation adds registrations that onDestroy
     * removes.
     */
    private void initViews(LayoutInflater inflater, ViewGroup container) {
        binding = (AllRecordListBinding) DataBindingUtil.inflate(inflater,
                R.layout.fragment_all_record_list, container, false);
        binding.setClickHandler(new RecordClickHandler());
        adapter = new RecordListAdapter(getActivity());
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        player = PlayerController.getInstance(getActivity());
    }


    /**
     * Click targets bound from the layouts; one instance is set on the fragment binding, and a new
     * one on each row binding.
     */
    public class RecordClickHandler {

        public void onViewClick(View view) {
            switch (view.getId()) {
                // The empty-state button posts ShowTargetFragEvent with index 0 and closes the
                // host activity.
                case R.id.empty_btn:
                    AnalyticsTracker.logEvent(getContext(), "click_mine_recorder_calls_go");
                    EventBus.getDefault().post(new ShowTargetFragEvent(0, null));
                    AllRecordListFragment.this.getActivity().finish();
                    break;
                // Collects every checked row for deletion; nothing happens when none is checked.
                case R.id.delete_btn:
                    List<RecordInfo> list = new ArrayList<RecordInfo>();
                    List<RecordInfo> src = adapter.getRecords();
                    for (RecordInfo info : src) {
                        if (info.checked.get()) {
                            list.add(info);
                        }
                    }
                    if (list.size() > 0) {
                        showDeleteConfirm(list);
                    }
                    break;
                default:
            }
        }

        /**
         * item 點擊事件
         */
        public void onItemChildClick(View v, RecordInfo item) {
            switch (v.getId()) {
                // Stores the check box's new state on the record, saves all favourite changes
                // collected so far, then shows the one-time hint.
                case R.id.cb_favourite:
                    // View.findViewById returns the view itself when its id matches, so this is
                    // the clicked check box.
                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_favourite);

                    item.setFavourite(checkBox.isChecked());
                    favouriteChanges.add(item);
                    if (favouriteChanges.size() > 0) {
                        RecordInfoManager.getInstance(getActivity()).saveRecords(favouriteChanges);
                    }
                    showFavouriteCheckIfNeeded();
                    break;
                // A single-row delete goes through the same confirmation dialog as the edit-bar
                // delete.
                case R.id.tv_delete_btn:
                    List<RecordInfo> list = new ArrayList<RecordInfo>();
                    list.add(item);
                    showDeleteConfirm(list);
                    break;
                // Pauses playback before handing the record to CallUtils.shareRecording.
                case R.id.tv_share_btn:
                    PlayerController playerController = PlayerController.getInstance(getActivity());
                    if (playerController.isPlaying()) {
                        playerController.pause2();
                    }
                    AnalyticsTracker.logEvent(getActivity(), "click_recorder_share");
                    CallUtils.shareRecording(item, getActivity());
                    break;
                // Pauses playback before opening the rename dialog for this row.
                case R.id.tv_edit:
                    PlayerController playerController2 = PlayerController.getInstance(getActivity());
                    if (playerController2.isPlaying()) {
                        playerController2.pause2();
                    }
                    showEditNoteDialog(item);
                    break;
                default:
            }
        }
    }

    /**
     * Shows the favourite hint only once: firstFavouriteCheck is stored right after message 4 is
     * posted, so later toggles skip it. Without a handler nothing is shown and the flag stays
     * unset.
     */
    private void showFavouriteCheckIfNeeded() {
        boolean showed = SettingsStore.getInstance().getBoolean("firstFavouriteCheck", false);
        if (null != uiHandler && !showed) {
            uiHandler.sendEmptyMessage(4);
            SettingsStore.getInstance().putBoolean("firstFavouriteCheck", true);
        }
    }

    //监听接收广播
    private void registerReceiver() {
        // The action strings must exactly match what the sender broadcasts through
        // LocalBroadcastManager; an intent whose action is not in this filter is never delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.record.edit.all");//录音列表进入编辑模式
        filter.addAction("com.record.search.all");//录音列表搜尋
        filter.addAction("com.record.search.click");//录音列表搜尋點擊
        filter.addAction("com.record.edit.all.cancel");//录音列表取消编辑模式
        filter.addAction("com.record.edit.select.all");//录音列表全選
        filter.addAction("com.record.edit.cancel.select.all");//录音列表取消全選
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, filter);
    }


    /**
     * Dispatches each action to one fragment method, and ignores an intent without an action.
     * LocalBroadcastManager delivers on the main thread, so the view updates here need no posting.
     */
    private class RecordActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null == action) {
                return;
            }
            if (action.equals("com.record.edit.all")) {//进入所有录音列表的编辑模式
                enterEditMode();
            } else if (action.equals("com.record.search.all")) {//所有录音列表的搜寻
                filterBySearchKey(context, intent);
            } else if (action.equals("com.record.search.click")) {//搜寻栏有被点击
                stopCurrentPlayback();
            } else if (action.equals("com.record.edit.all.cancel")) {//录音列表编辑的取消
                clearEditState();
            } else if (action.equals("com.record.edit.select.all")) {
                selectAll();
            } else if (action.equals("com.record.edit.cancel.select.all")) {
                uncheckAll();
            }
        }
    }

    /**
     * Forwards to the host activity's menu, where true enables it; it is skipped while the
     * fragment is detached.
     */
    private void setActivityEditMode(boolean paramBoolean) {
        if (getActivity() != null) {
            ((RecordVoiceListActivity) getActivity()).setMenuEnabled(paramBoolean);
        }
    }

    /**
     * Confirms before deleting. It pauses playback, ignores empty lists, and ignores a second
     * request while a delete dialog is showing. Confirming leaves edit mode and starts
     * deleteRecords; the rows stay listed until the server confirms.
     */
    private void showDeleteConfirm(final List<RecordInfo> list) {       //刪除確認彈出框
        PlayerController playerController = PlayerController.getInstance(getActivity());
        if (playerController.isPlaying()) {
            playerController.pause2();
        }
        if (null == list || list.size() <= 0) return;
        if (null != deleteDialog && deleteDialog.isShowing()) return;
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_record_title);
        // The content is a plain TextView, so it can be read back after create and styled below.
        builder.setContentView(new TextView(getActivity()));
        builder.setPositiveButton(R.string.dialog_ok);
        builder.setPositiveButtonColor(R.color.edit_dialog_positive_color);
        builder.setNegativeButton(R.string.dialog_cancel);
        builder.setNegativeButtonColor(R.color.dialog_text_gray);
        builder.setContentColor(R.color.text_fun_profile_setting_item_color);
        builder.setButtonListener(new CustomDialog.ButtonListener() {
            public void onNegative(CustomDialog customDialog) {
                customDialog.dismiss();
            }

            public void onPositive(CustomDialog customDialog) {
                exitEditMode();
                deleteRecords(list);
                customDialog.dismiss();

            }
        });
        deleteDialog = builder.create();
        final TextView contentView = (TextView) deleteDialog.getContentView();
        contentView.setText(R.string.delete_record_content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        contentView.setTextColor(this.getResources().getColor(R.color.md_gray_0));
        deleteDialog.getWindow().getAttributes().gravity = 17;
        deleteDialog.show();
    }

    /**
     * Opens a rename dialog prefilled with the current name. Confirming with non-empty text sets
     * the name on the record's field, observer and setter, saves it through RecordInfoManager,
     * then closes the dialog and hides the keyboard. Empty text shows a toast and leaves the
     * dialog open. The dialog is not cancelable, so only its buttons close it.
     */
    private void showEditNoteDialog(final RecordInfo item) {
        final List<RecordInfo> edited = new ArrayList<RecordInfo>();
        edited.clear();

        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_note);
        builder.setContentLayout(R.layout.text_in_preview_dialog);
        builder.setPositiveButton(R.string.dialog_ok);
        builder.setNegativeButton(R.string.dialog_cancel);
        builder.setContentColor(R.color.black_87_alpha);
        builder.setCancelable(false);
        builder.setButtonListener(new CustomDialog.ButtonListener() {

            @Override
            public void onPositive(CustomDialog Dialog) {
                // editText is a field, so it refers to the content view of the most recently
                // created rename dialog.
                String text = editText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    item.display_name = text;
                    item.display_nameObserver.set(text);
                    item.setDisplay_name(text);
                    item.save();
                    edited.add(item);
                    RecordInfoManager.getInstance(getActivity()).saveRecords(edited);
                    editDialog.dismiss();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    inputManager.hideSoftInputFromWindow(Dialog.getContentView().getWindowToken(), 0);
                } else {
                    Toast.makeText(getActivity(), R.string.content_cannot_be_empty, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNegative(CustomDialog Dialog) {
                editDialog.dismiss();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                inputManager.hideSoftInputFromWindow(Dialog.getContentView().getWindowToken(), 0);
            }
        });
        editDialog = builder.create();
        // The root of text_in_preview_dialog must be an EditText for this cast to succeed.
        editText = (EditText) editDialog.getContentView();
        editText.setText(item.display_nameObserver.get());
        editDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        editDialog.show();
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        // The keyboard request is posted on the field with a 100 ms delay, so it runs after show
        // has returned, not within the same call.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                inputManager.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    /**
     * One-button hint dialog shown through message 4; a second request while it is showing is
     * ignored.
     */
    private void showFavouriteCheckDialog() {       //favourite彈出框
        if (null != favouriteDialog && favouriteDialog.isShowing()) return;
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_record_title);
        builder.setContentView(new TextView(getActivity()));
        builder.setPositiveButton(R.string.dialog_ok);
        builder.setPositiveButtonColor(R.color.black_87_alpha);
        builder.setButtonListener(new CustomDialog.ConfirmDialogSimpleListener() {

            @Override
            public void onPositive(CustomDialog customDialog) {
                customDialog.dismiss();
            }
        });
        favouriteDialog = builder.create();
        final TextView contentView = (TextView) favouriteDialog.getContentView();
        contentView.setText(R.string.favourite_check_content);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_size_huge));
        contentView.setTextColor(this.getResources().getColor(R.color.md_gray_0));
        favouriteDialog.getWindow().getAttributes().gravity = 17;
        favouriteDialog.show();
    }

    /**
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment alive, and
     * a message that arrives after collection is dropped. Created in initData on the main thread,
     * so its messages run on the main looper.
     */
    private static class FragmentUiHandler extends Handler {
        AllRecordListFragment currentFragment;
        WeakReference<AllRecordListFragment> fragmentRef;

        FragmentUiHandler(AllRecordListFragment fragment) {
            fragmentRef = new WeakReference<AllRecordListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            currentFragment = fragmentRef.get();
            if (null == currentFragment) {
                return;
            }
            switch (msg.what) {
                case 1://sync latest records （同步本地与服务端纪录）
                    currentFragment.syncRecords();
                    break;
                // Posted by onDeleteSuccess after the deleted records were removed from the lists.
                case 2:
                    currentFragment.adapter.notifyDataSetChanged();
                    currentFragment.updateEditBar();
                    break;
                case 3://show expire tip
                    // Shown only until the user closes it. The stored isCloseExpireRecordTip flag
                    // then makes this message do nothing while it stays true.
                    boolean isClose = SettingsStore.getInstance().getBoolean("isCloseExpireRecordTip", false);
                    if (!isClose) {
                        currentFragment.binding.tipLayout.setVisibility(View.VISIBLE);
                        currentFragment.binding.tipText.setText(currentFragment.getResources().getString(R.string.remind_record_download));
                        currentFragment.binding.tipClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentFragment.binding.tipLayout.setVisibility(View.GONE);
                                SettingsStore.getInstance().putBoolean("isCloseExpireRecordTip", true);
                            }
                        });
                    }
                    break;
                case 4:
                    currentFragment.showFavouriteCheckDialog();
                    break;
                default:
            }

        }
    }

    /**
     * Reloads from local storage once initData has run and the page becomes visible. A non-empty
     * result enables the menu and fills the adapter. An empty result clears the adapter, leaving a
     * count of 1 for the header.
     */
    private void loadIfVisible(boolean isVisibleToUser) {
        if (loaded && isVisibleToUser) {
            CommonUser user = CommonUser.getCurrentUser();
            List<RecordInfo> list = RecordInfoManager.getInstance(getActivity()).queryRecords(user.getUid());
            if (list != null && list.size() > 0) {
                setActivityEditMode(true);
                adapter.setRecords(list);
            }
            if (list.size() == 0) {
                adapter.setRecords(null);
            }
            adapter.notifyDataSetChanged();
            updateEditBar();
        }
    }

    /**
     * Position 0 is always a header row, so record i sits at position i+1: three records give a
     * count of 4, and position 2 shows records.get(1). The adapter also handles player events and
     * seek bar drags. playingHolder tracks the row last tapped for play, so progress text is
     * written only there.
     */
    class RecordListAdapter extends RecyclerView.Adapter<RecordViewHolder> implements SeekBar.OnSeekBarChangeListener, PlayerEventListener {
        /**
         * Number of header rows; getItemViewType uses it, while getItemCount and onBindViewHolder
         * each assume exactly one.
         */
        private int headerCount = 1;
        /**
         * The adapter's own list; setRecords clears and refills it, so the list passed in is never
         * stored directly.
         */
        private List<RecordInfo> records;
        private LayoutInflater inflater;
        private MessageDispatcher playerManager;
        private PlayProgressHandler progressHandler;
        /**
         * Holder of the row last tapped to play; updatePlayProgress and onProgressChanged write
         * its currentTimeText.
         */
        private RecordViewHolder playingHolder;

        public RecordListAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            records = new ArrayList<RecordInfo>();
            progressHandler = new PlayProgressHandler(this);
            playerManager = MessageDispatcher.getInstance();
            registerListeners();
        }

        /**
         * After each tap on a row's check box, tells the activity whether every record is now
         * checked, so its select-all control matches. An empty list counts as all checked.
         */
        private void bindCheckBoxListener(AppCompatCheckBox selectedCheck) {
            selectedCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isAll = true;
                    for (RecordInfo info : records){
                        if(!info.checked.get()){
                            isAll = false;
                            break;
                        }
                    }
                    if (getActivity() != null) {
                        ((RecordVoiceListActivity) getActivity()).setSelectAllState(isAll);
                    }
                }
            });
        }

        public List<RecordInfo> getRecords() {
            return records;
        }

        RecordViewHolder getPlayingHolder() {
            return playingHolder;
        }



        /**
         * Header rows are skipped. For a record, the row is hidden and shrunk to zero size when
         * gone is set, so search leaves no gaps. Times are converted to milliseconds for
         * formatting, and the click, play and seek listeners are attached on every bind.
         */
        @Override
        public void onBindViewHolder(final RecordViewHolder holder, int position) {
            if (holder.getItemViewType() == 0) {
                return;
            }
            final RecordInfo record = records.get(position - 1);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            if (record.gone.get()) {
                holder.itemView.setVisibility(View.GONE);
                layoutParams.height = 0;
                layoutParams.width = 0;
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                holder.itemView.setVisibility(View.VISIBLE);
            }
            //录制的时间  recordingDuration
            String recordingDuration = TextUtil.formatDuration(record.RecordingDuration * 1000L);
            String expired = record.expired;
            // Runs on every bind, so each bound row with a low expired value posts another
            // expire-tip message.
            showExpireTime(expired, holder.expireText);

            holder.durationText.setText(recordingDuration);
            holder.totalTimeText.setText(recordingDuration);
            bindCheckBoxListener(holder.selectedCheck);

            holder.dateText.setText(TextUtil.formatDate(record.StartTime * 1000L));

            holder.nameText.setText(record.getDisplay_name());

            holder.favouriteCheck.setChecked(record.favourite);

            // In edit mode a tap only toggles the row's check. Otherwise a missing file starts a
            // download. A present file toggles play_show: for the player's current record it
            // starts, reopens or pauses playback; for any other record it closes the old record's
            // controls, stops the player and opens this one from zero.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (editMode) { //编辑状态
                        record.checked.set(!record.checked.get());
                        return;
                    }
                    if (record.needDownloaded(getActivity())) {
                        RecordDownloadManager.getInstance(getActivity()).download(record);
                        AnalyticsTracker.logEvent(getActivity(), "click_recorder_download");
                    } else {
                        playingHolder = holder;
                        record.play_show.set(!record.play_show.get());
                        RecordInfo current = player.getCurrentRecord();
                        // An identity comparison: the player must hold this very RecordInfo
                        // object, as passed to open2.
                        if (record == current) {
                            if (record.play_show.get()) {
                                // A prepared player resumes where it paused; an unprepared one is
                                // stopped and the record reopened from position zero.
                                if (player.isPrepared()) {
                                    player.start2();
                                    AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                    record.is_playing.set(true);
                                } else {
                                    player.stop2();
                                    AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                    player.open2(record);
                                    record.is_playing.set(true);
                                    record.play_progress.set(0);
                                    holder.currentTimeText.setText("00:00");
                                }

                            } else {
                                if (player.isPlaying()) {
                                    player.pause2();
                                    record.is_playing.set(false);
                                }

                            }
                        } else {
                            if (current != null) {
                                current.play_show.set(false);
                                current.is_playing.set(false);
                            }
                            player.stop2();
                            AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                            player.open2(record);
                            record.is_playing.set(true);
                            record.play_progress.set(0);
                            holder.currentTimeText.setText("00:00");
                        }
                    }
                }
            });
            //播放按钮点击事件
            View view = holder.getBinding().getRoot().findViewById(R.id.iv_play);
            // Uses the same start, resume and pause logic as the row click. It does not toggle
            // play_show or check the download state, and it does not hide the previous record's
            // controls.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playingHolder = holder;
                    RecordInfo current = player.getCurrentRecord();
                    if (record == current) {
                        if (player.isPlaying()) {
                            player.pause2();
                            record.is_playing.set(false);
                        } else {
                            if (player.isPrepared()) {
                                AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                player.start2();
                                record.is_playing.set(true);
                            } else {
                                player.stop2();
                                AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                                player.open2(record);
                                record.is_playing.set(true);
                                record.play_progress.set(0);
                                holder.currentTimeText.setText("00:00");
                            }
                        }
                    } else {
                        if (current != null) {
                            current.is_playing.set(false);
                        }
                        player.stop2();
                        AnalyticsTracker.logEvent(getActivity(), "click_recorder_play");
                        player.open2(record);
                        record.is_playing.set(true);
                        record.play_progress.set(0);
                        holder.currentTimeText.setText("00:00");
                    }
                }
            });

            //拖动播放
            view = holder.getBinding().getRoot().findViewById(R.id.seek_bar_controls);
            ((AppCompatSeekBar) view).setOnSeekBarChangeListener(this);

            // The ids passed must match the item layout's generated variable ids, or setVariable
            // ignores the value; executePendingBindings applies them before the row is drawn.
            holder.getBinding().setVariable(1, record);
            holder.getBinding().setVariable(2, new RecordClickHandler());
            holder.getBinding().executePendingBindings();
        }

        /**
         * View type 0 inflates the header layout, and any other type a record row.
         */
        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewDataBinding dataBinding = null;
            if (viewType == 0) {
                dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_record_item_header, parent, false);
            } else {
                dataBinding = DataBindingUtil.inflate(inflater, R.layout.record_list_item_fragment_all_record, parent, false);
            }
            return new RecordViewHolder(dataBinding);
        }

        /**
         * Subscribes this adapter to six player event codes on the shared MessageDispatcher;
         * unregisterListeners removes the same six, and onDestroy calls it.
         */
        public void registerListeners() {
            playerManager.addPlayerListener(1002, this);
            playerManager.addPlayerListener(1004, this);
            playerManager.addPlayerListener(1008, this);
            playerManager.addPlayerListener(1010, this);
            playerManager.addPlayerListener(1009, this);
            playerManager.addPlayerListener(1003, this);

        }

        /**
         * Replaces the contents with the given records. Each record's observable name and download
         * status are refreshed, the file size is read for downloaded ones, and the list is sorted
         * newest first. Null or empty input clears the list, leaving only the header.
         */
        public void setRecords(List<RecordInfo> records) {
            this.records.clear();
            if (null != records && records.size() > 0) {
                this.records.addAll(records);
                for (RecordInfo info : this.records) {
                    info.display_nameObserver.set(info.display_name);
                    if (info.needDownloaded(getActivity())) {
                        info.download_status.set(1);
                    } else {
                        info.download_status.set(3);
                        String path = info.generateRecordCompletePath(getActivity());
                        info.file_size.set(FileSizeUtils.getFileSize(path, 2));
                    }
                }
                Collections.sort(this.records, new StartTimeComparator());
            }
            notifyDataSetChanged();
        }

        public void unregisterListeners() {
            playerManager.removePlayerListener(1002, this);
            playerManager.removePlayerListener(1004, this);
            playerManager.removePlayerListener(1008, this);
            playerManager.removePlayerListener(1010, this);
            playerManager.removePlayerListener(1009, this);
            playerManager.removePlayerListener(1003, this);
        }

        /**
         * Polls the player. It stores whole seconds on the current record for the seek bar and
         * writes the formatted time to the playing holder. While playing, it schedules itself
         * again one second later through message 100. Example: 65400 ms gives progress 65. Once
         * playback stops the loop ends until the next start event.
         */
        void updatePlayProgress() {
            int position = player.getCurrentPosition();
            int p = (int) (position / 1000);
            RecordInfo current = player.getCurrentRecord();
            if (current != null) {
                current.play_progress.set(p);
            }
            if (getPlayingHolder() != null) {
                ((RecordViewHolder)getPlayingHolder()).currentTimeText.setText(TextUtil.formatDuration((long) (position)));
            }
            if (player.isPlaying()) {
                if (null != progressHandler) {
                    progressHandler.sendEmptyMessageDelayed(100, 1000);
                }
            }
        }

        /**
         * 1008 marks the current record as playing and starts the progress loop. 1002 marks it as
         * stopped, seeks to 0 and posts one progress update so the row shows zero. 1004, 1009 and
         * 1010 only mark it as stopped.
         */
        @Override
        public void handlePlayerEvent2(Message msg) {
            switch (msg.what) {
                case 1008://开始播放，刷新进度
                    progressHandler.sendEmptyMessage(100);
                    if (player.getCurrentRecord() != null) {
                        player.getCurrentRecord().is_playing.set(true);
                    }
                    break;
                case 1002://播放结束，回到开头
                    if (player.getCurrentRecord() != null) {
                        player.getCurrentRecord().is_playing.set(false);
                    }
                    player.seekTo(0);
                    progressHandler.sendEmptyMessage(100);
                    break;
                case 1004:
                case 1009:
                case 1010:
                    if (player.getCurrentRecord() != null) {
                        player.getCurrentRecord().is_playing.set(false);
                    }
                    break;
                default:
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the header; records is created in the constructor, so the null
            // branch is not reached through this class's own methods.
            return null == records ? 0 : records.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below headerCount are headers, with type 0; the rest are records, with
            // type 1.
            return position < headerCount ? 0 : 1;
        }

        /**
         * Only user drags seek. The bar counts seconds and the player milliseconds, so progress 12
         * seeks to 12000. A drag to the end, where progress equals the duration in whole seconds,
         * while not playing rewinds to 0 and resets the time text. One listener serves every row's
         * seek bar, so any drag moves the player's current record.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                player.seekTo(progress * 1000);
                if (getPlayingHolder() != null) {
                    ((RecordViewHolder)getPlayingHolder()).currentTimeText.setText(TextUtil.formatDuration((long) (progress * 1000)));
                    if (progress == player.getDuration() / 1000) {
                        if (!player.isPlaying()) {
                            if (player.getCurrentRecord() != null) {
                                player.getCurrentRecord().play_progress.set(0);
                            }
                            player.seekTo(0);
                            ((RecordViewHolder)getPlayingHolder()).currentTimeText.setText("00:00");
                        }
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

        private class StartTimeComparator implements Comparator<RecordInfo> {

            @Override
            public int compare(RecordInfo lhs, RecordInfo rhs) {
                // Orders by StartTime descending, newest first; equal start times compare as 0.
                return Long.compare(rhs.StartTime, lhs.StartTime);
            }
        }

        /**
         * Holds the adapter weakly; message 100 triggers one progress update, and
         * updatePlayProgress reposts it while playback continues.
         */
        class PlayProgressHandler extends Handler {
            final WeakReference<RecordListAdapter> adapterRef;

            PlayProgressHandler(RecordListAdapter adapter) {
                adapterRef = new WeakReference<>(adapter);
            }

            @Override
            public void handleMessage(Message msg) {
                final RecordListAdapter adapter = adapterRef.get();
                if (null == adapter) return;
                switch (msg.what) {
                    case 100:
                        adapter.updatePlayProgress();
                        break;
                    default:
                }
            }
        }
    }
}
