/*
 * Lets the user pick the call or message sound, depending on ringtoneType, from a list of bundled
 * raw sounds, the system ringtone picker, an audio file from external storage, or silence. Every
 * choice goes through setRingtone. It writes the URI string to SettingsStore under the call or
 * message key, refreshes the three name labels, previews the sound and redraws the list. The
 * adapter recomputes the checked row from the stored string on each redraw, so SettingsStore alone
 * holds the selection. ringtoneType must be set before onCreateView, which fixes defaultUri and
 * reads the stored values for that type.
 */
package com.prinono.callfree.modules.ringtone;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.util.AnalyticsTracker;

import com.prinono.callfree.modules.BaseFragment;
import com.prinono.callfree.modules.ads.ContactPermissions;
import com.prinono.callfree.modules.msg.transaction.RingtonePlayer;
import com.prinono.callfree.util.AppSettingsHelper;
import com.prinono.callfree.util.CallIntents;
import com.prinono.callfree.util.CallUtils;
import com.prinono.callfree.util.PermissionUtils;
import com.prinono.callfree.util.SettingsStore;
import com.textfun.text.free.call.R;

import java.util.ArrayList;

public class RingtoneFragment2 extends BaseFragment {

    /**
     * System default URI for the current type. It is assigned in onCreateView and read by
     * findSoundIndex and updateTextfunRingtoneName, so neither may run before the view is created.
     */
    private Uri defaultUri;
    /**
     * Raw sound ids indexed by list position in message mode. Slot 0 holds -1 because position 0
     * stands for the system default URI rather than a bundled file. Lookups by position assume the
     * names array has no more entries than this array.
     */
    private int[] messageRawIds = {-1, R.raw.android, R.raw.ting, R.raw.bubbles, R.raw.bling};
    /**
     * Same layout as messageRawIds, used for call ringtones.
     */
    private int[] callRawIds = {-1, R.raw.callisto, R.raw.luna, R.raw.phobos,R.raw.triton};
    /**
     * Row labels loaded from resource arrays in onCreateView; their lengths set the adapter count.
     */
    private String[] callSoundNames;
    private String[] messageSoundNames;

    private ListView soundList;
    private TextView systemRingtoneName, systemRingtoneLabel, customSoundName, customSoundLabel, textfunRingtoneLabel, textfunRingtoneName;
    private RelativeLayout textfunLayout, customSoundLayout, silentSwitchLayout, systemLayout;
    private ImageView silentSwitchIcon, textfunMoreIcon, systemMoreIcon;

    /**
     * Defaults to call ringtones; a subclass changes it in onCreate, before the view is built.
     */
    private int ringtoneType = RingtoneManager.TYPE_RINGTONE;
    /**
     * Copy of the stored mute flag for the current type. It is loaded in onCreateView and flipped
     * by the silent switch.
     */
    private boolean isMuted;
private RingtoneAdapter adapter = new RingtoneAdapter();
    /**
     * One listener shared by the four header rows; it dispatches on view id.
     */
    public RingtoneClickHandler clickListener = new RingtoneClickHandler();
    /**
     * Created in onCreate and stopped whenever the fragment pauses, is hidden, or the user mutes.
     */
    private RingtonePlayer mRingtonePlayer;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        onStoragePermission(requestCode, permissions);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts the in-app file picker at the external storage root, limited to .ogg and .mp3. The
     * chosen path comes back as the "file_path" extra under request code 1000 in onActivityResult.
     */
    private void openFileManager() {
        Intent pickerFileIntent = new Intent(getActivity(), FilePickerActivity.class);
        pickerFileIntent.putExtra("file_path", Environment.getExternalStorageDirectory().toString());
        ArrayList<String> fileExtList = new ArrayList<>();
        fileExtList.add(".ogg");
        fileExtList.add(".mp3");
        pickerFileIntent.putStringArrayListExtra("accepted_file_extensions", fileExtList);
        startActivityForResult(pickerFileIntent, 1000);
    }

    /**
     * Opens the picker at once when storage access is already granted, otherwise requests it; the
     * answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (PermissionUtils.hasPermissions(getActivity(), ContactPermissions.STORAGE_PERMISSIONS)) {
            AnalyticsTracker.logEvent(getContext(), "ring_storage_allow");
            openFileManager();
        } else {
            AnalyticsTracker.logEvent(getContext(), "ring_storage_no");
            requestPermissions(ContactPermissions.STORAGE_PERMISSIONS, 88);
        }
    }

    /**
     * Re-checks the permissions named in the result. When the check fails, the user is sent to the
     * app settings screen instead of being asked again.
     */
    private void onStoragePermission(int requestCode, @NonNull String[] permissions) {
        final FragmentActivity activity = getActivity();
        if (PermissionUtils.hasPermissions(activity, permissions)) {
            openFileManager();
        } else {
            openPermissionSettings();
        }
    }

    @Override
    public boolean shouldKeepAlive() {
        return super.shouldKeepAlive();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stops a running preview when this page is hidden, so the sound does not keep playing off
        // screen.
        if (!isVisibleToUser && null != mRingtonePlayer) {
            mRingtonePlayer.stop();
        }
    }

    /**
     * Finds the list position of the given sound uri.
     *
     * @param soundUri to be compared with
     * @return 0 for the default ringtone or an unparsable resource id, the index in the raw
     * resource ids for a raw resource uri, otherwise -1
     */
    private int findSoundIndex(String soundUri) {
        // An empty value matches no row.
        if (TextUtils.isEmpty(soundUri)) {
            return -1;
        } else if (soundUri.equals(defaultUri.toString())) {
            return 0;
        } else if (soundUri.startsWith("android.resource:")) {
            String idStr = TextUtils.substring(soundUri, TextUtils.lastIndexOf(soundUri, '/') + 1, soundUri.length());
            try {
                // Integer.parseInt throws on a non-numeric segment, which the catch below maps to
                // row 0.
                int tonId = Integer.parseInt(idStr);
                if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                    for (int i = 0; i < messageRawIds.length; i++) {
                        if (tonId == messageRawIds[i]) return i;
                    }
                } else {
                    for (int i = 0; i < callRawIds.length; i++) {
                        if (tonId == callRawIds[i]) return i;
                    }
                }
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
        return -1;
    }

    private void openPermissionSettings() {
        AppSettingsHelper.openAppSettings(getActivity());
    }

    /**
     * The key follows the type argument. A null uri stores null and only stops playback. A
     * non-null uri restarts the preview on the notification stream at a quarter of full volume.
     * notifyDataSetChanged makes getView re-read the stored value and move the check mark.
     */
    private void setRingtone(Uri uri, int type) {
        String key = type == RingtoneManager.TYPE_NOTIFICATION ? "pref_key_msg_ringtone" : "pref_key_call_ringtone";
        String uriS = uri == null ? null : uri.toString();
        updateCustomSoundName(uriS);
        updateSystemRingtoneName(uriS);
        updateTextfunRingtoneName(uriS);
        SettingsStore.getInstance().putString(key, uriS);
        if (null != mRingtonePlayer && null != uri) {
            mRingtonePlayer.stop();
            mRingtonePlayer.play(getActivity(), uri, false, AudioManager.STREAM_NOTIFICATION, 0.25F);
        } else if (null != mRingtonePlayer) {
            mRingtonePlayer.stop();
        }
        adapter.notifyDataSetChanged();
    }

    private void updateCustomSoundName(String uri) {
        if (TextUtils.isEmpty(uri)) {
            customSoundName.setVisibility(View.GONE);
        } else {
            int start = TextUtils.lastIndexOf(uri, '/');
            start = start + 1;
            int end = TextUtils.lastIndexOf(uri, '.');
            if (end > start) {
                String name = TextUtils.substring(uri, start, end);
                customSoundName.setVisibility(View.VISIBLE);
                customSoundName.setText(name);
            } else {
                customSoundName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only media-store content URIs get a title, resolved through RingtoneManager. The label is
     * hidden when no Ringtone or no title comes back.
     */
    private void updateSystemRingtoneName(String uri) {
        if (TextUtils.isEmpty(uri)) {
            systemRingtoneName.setVisibility(View.GONE);
        } else {
            if (uri.startsWith("content://media/")) {
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
                String name = ringtone != null ? ringtone.getTitle(getContext()) : null;
                systemRingtoneName.setVisibility(name != null ? View.VISIBLE : View.GONE);
                systemRingtoneName.setText(name);
            } else {
                systemRingtoneName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Names the default URI and the bundled sounds from the resource arrays, matching ids the same
     * way findSoundIndex does. An unparsable id shows the first list name. When a parsed id
     * matches no entry, the label keeps its previous text and visibility.
     */
    private void updateTextfunRingtoneName(String uri) {
        if (TextUtils.isEmpty(uri)) {
            textfunRingtoneName.setVisibility(View.GONE);
        } else {
            if (uri.equals(defaultUri.toString())) {
                textfunRingtoneName.setVisibility(View.VISIBLE);
                textfunRingtoneName.setText(getString(R.string.sounds_name_list1));
            } else if (uri.startsWith("android.resource:")) {
                String idStr = TextUtils.substring(uri, TextUtils.lastIndexOf(uri, '/') + 1, uri.length());
                try {
                    int tonId = Integer.parseInt(idStr);
                    if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                        for (int i = 0; i < messageRawIds.length; i++) {
                            if (tonId == messageRawIds[i]) {
                                textfunRingtoneName.setVisibility(View.VISIBLE);
                                textfunRingtoneName.setText(messageSoundNames[i]);
                            }
                        }
                    } else {
                        for (int i = 0; i < callRawIds.length; i++) {
                            if (tonId == callRawIds[i]) {
                                textfunRingtoneName.setVisibility(View.VISIBLE);
                                textfunRingtoneName.setText(callSoundNames[i]);
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    textfunRingtoneName.setVisibility(View.VISIBLE);
                    textfunRingtoneName.setText(getString(R.string.sounds_name_list1));
                }
            } else {
                textfunRingtoneName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the stored call ringtone, falling back to the system default. It returns null when
     * CallUtils reports calls as muted or when the stored value is empty.
     */
    protected Uri getCallRingtoneUri() {
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        String ringtoneString = SettingsStore.getInstance().getString("pref_key_call_ringtone", defaultRingtone.toString());
        boolean isMute = CallUtils.isCallMuted(getContext());
        return !isMute & !TextUtils.isEmpty(ringtoneString) ? Uri.parse(ringtoneString) : null;
    }

    /**
     * Same as getCallRingtoneUri, but with the message key, the notification default and the
     * message mute check.
     */
    protected Uri getMessageRingtoneUri() {
        Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String ringtoneString = SettingsStore.getInstance().getString("pref_key_msg_ringtone", defaultRingtone.toString());
        boolean isMute = CallUtils.isMsgMuted(getContext());
        return !isMute & !TextUtils.isEmpty(ringtoneString) ? Uri.parse(ringtoneString) : null;
    }

    /**
     * Fills the system picker intent. The current choice is preselected, a default entry is
     * offered and the silent entry is hidden, since this screen's own switch handles muting.
     */
    protected void putRingtonePickerExtras(Intent intent, int type) {
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, type == RingtoneManager.TYPE_NOTIFICATION ? getMessageRingtoneUri() : getCallRingtoneUri());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(type));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_title_notification_ringtone));
    }

    public void setRingtoneType(int type) {
        ringtoneType = type;
    }

    /**
     * Disabling detaches the listeners of the three source rows, greys their labels, hides the
     * arrows and collapses the list. The silent switch keeps its listener, so the user can still
     * unmute. Enabling also reopens the list with the up arrow.
     */
    public void setControlsEnabled(boolean isEnabled) {
        if (isEnabled) {
            textfunLayout.setOnClickListener(clickListener);
            customSoundLayout.setOnClickListener(clickListener);
            systemLayout.setOnClickListener(clickListener);
            customSoundLabel.setTextColor(getResources().getColor(R.color.version_textcolor));
            systemRingtoneLabel.setTextColor(getResources().getColor(R.color.version_textcolor));
            textfunRingtoneLabel.setTextColor(getResources().getColor(R.color.version_textcolor));
            textfunMoreIcon.setVisibility(View.VISIBLE);
            systemMoreIcon.setVisibility(View.VISIBLE);
            soundList.setVisibility(View.VISIBLE);
            textfunMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_con_up));
        } else {
            textfunLayout.setOnClickListener(null);
            customSoundLayout.setOnClickListener(null);
            systemLayout.setOnClickListener(null);
            customSoundLabel.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            systemRingtoneLabel.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            textfunRingtoneLabel.setTextColor(getResources().getColor(R.color.ringtone_can_not_click_color));
            textfunMoreIcon.setVisibility(View.INVISIBLE);
            systemMoreIcon.setVisibility(View.INVISIBLE);
            soundList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 is Activity.RESULT_CANCELED, so a cancelled picker leaves the setting
        // unchanged.
        if (resultCode == 0) return;
        switch (requestCode) {
            // File picker result: the plain path is parsed as a URI and stored.
            case 1000:
                if (data != null) {
                    String path = data.getStringExtra("file_path");
                    if (!TextUtils.isEmpty(path)) {
                        // A type other than notification or ringtone stores nothing.
                        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                            setRingtone(Uri.parse(path), RingtoneManager.TYPE_NOTIFICATION);
                        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            setRingtone(Uri.parse(path), RingtoneManager.TYPE_RINGTONE);
                        }
                    }
                }
                break;
            // System picker result, read from the standard picked-URI extra; a null pick is
            // ignored.
            case 1001:
                if (data != null) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                            setRingtone(uri, RingtoneManager.TYPE_NOTIFICATION);
                        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            setRingtone(uri, RingtoneManager.TYPE_RINGTONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player lives as long as the fragment, so setRingtone can preview any choice.
        mRingtonePlayer = new RingtonePlayer("Mms");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ringtone_frag_layout, container, false);
        soundList = rootView.findViewById(R.id.ringtone_sound_list);
        textfunLayout = rootView.findViewById(R.id.textfun_ringtone_layout);
        customSoundLayout = rootView.findViewById(R.id.custom_sound_layout);
        silentSwitchLayout = rootView.findViewById(R.id.ringtone_silent_switch);
        systemLayout = rootView.findViewById(R.id.ringtone_sys);
        silentSwitchIcon = rootView.findViewById(R.id.silent_switch);
        textfunMoreIcon = rootView.findViewById(R.id.textfun_ringtone_more);
        systemMoreIcon = rootView.findViewById(R.id.system_ringtone_more);
        systemRingtoneLabel = rootView.findViewById(R.id.system_ringtone_tv);
        systemRingtoneName = rootView.findViewById(R.id.system_ringtone_name);
        customSoundLabel = rootView.findViewById(R.id.custom_sound);
        textfunRingtoneLabel = rootView.findViewById(R.id.tf_ringtone_tv);
        textfunRingtoneName = rootView.findViewById(R.id.tf_ringtone_name);
        customSoundName = rootView.findViewById(R.id.custom_sound_name);
        // Loaded here, before setAdapter, because getCount reads the array lengths.
        callSoundNames = getResources().getStringArray(R.array.call_sounds_name_list);
        messageSoundNames = getResources().getStringArray(R.array.message_sounds_name_list);
        textfunLayout.setOnClickListener(clickListener);
        customSoundLayout.setOnClickListener(clickListener);
        silentSwitchLayout.setOnClickListener(clickListener);
        systemLayout.setOnClickListener(clickListener);

        // Must come before the update*Name calls below, which compare against defaultUri.
        defaultUri = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // The same lookup getView repeats, with the system URI as the default when nothing is
        // stored.
        String currentUri = ringtoneType == RingtoneManager.TYPE_NOTIFICATION
                ? SettingsStore.getInstance().getString("pref_key_msg_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                : SettingsStore.getInstance().getString("pref_key_call_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());

        isMuted = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? SettingsStore.getInstance().getBoolean("pref_msg_is_mute", false)
                : SettingsStore.getInstance().getBoolean("pref_call_is_mute", false);
        updateCustomSoundName(currentUri);
        updateSystemRingtoneName(currentUri);
        updateTextfunRingtoneName(currentUri);

        // Applies the stored mute state; setControlsEnabled needs the views bound above.
        if (isMuted) {
            silentSwitchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_on));
            setControlsEnabled(false);
        } else {
            silentSwitchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_off));
            setControlsEnabled(true);
        }

        soundList.setAdapter(adapter);
        soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        setRingtone(defaultUri, RingtoneManager.TYPE_NOTIFICATION);
                    } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        setRingtone(defaultUri, RingtoneManager.TYPE_RINGTONE);
                    }
                } else {
                    if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/" + messageRawIds[position]);
                        setRingtone(uri, RingtoneManager.TYPE_NOTIFICATION);

                    } else {
                        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/" + callRawIds[position]);
                        setRingtone(uri, RingtoneManager.TYPE_RINGTONE);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops any preview when the screen is left.
        super.onPause();
        if (null != mRingtonePlayer) {
            mRingtonePlayer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rows follow the names array of the current type. A row is checked when findSoundIndex maps
     * the stored URI to its position, so a custom file or a media-store ringtone checks no row.
     */
    final class RingtoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? messageSoundNames.length : callSoundNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows skip inflation. Text and indicator are rewritten below, so no
                // stale state carries over.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ringtone_list_item, null);
            }
            ImageView selectedIv = convertView.findViewById(R.id.selected_indicator);
            TextView ringtoneName = convertView.findViewById(R.id.sound_name);
            ringtoneName.setText(ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? messageSoundNames[position] : callSoundNames[position]);
            // Read from settings on each call rather than cached, so notifyDataSetChanged after
            // setRingtone is enough to refresh the marks.
            String currentUri = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? SettingsStore.getInstance().getString("pref_key_msg_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                    : SettingsStore.getInstance().getString("pref_key_call_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            int soundIndex = findSoundIndex(currentUri);
            if (soundIndex == position) {
                selectedIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected_only_pry_clr));
            } else {
                selectedIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_con_unselected));
            }

            return convertView;
        }
    }

    /**
     * Handles taps on the header rows by view id: the silent switch, the system picker, the custom
     * file and the bundled list toggle.
     */
    private class RingtoneClickHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ringtone_silent_switch:
                    // Muting stops the preview and disables the rows. The new flag is stored under
                    // the mute key for the current type, while the stored ringtone stays as it is,
                    // so unmuting brings it back.
                    isMuted = !isMuted;
                    if (isMuted) {
                        if (null != mRingtonePlayer) {
                            mRingtonePlayer.stop();
                        }
                        silentSwitchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_on));
                        setControlsEnabled(false);
                    } else {
                        silentSwitchIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_setting_off));
                        setControlsEnabled(true);
                    }
                    if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                        SettingsStore.getInstance().putBoolean("pref_msg_is_mute", isMuted);
                    } else {
                        SettingsStore.getInstance().putBoolean("pref_call_is_mute", isMuted);
                    }
                    break;
                case R.id.ringtone_sys:
                    // The picker's result comes back under request code 1001.
                    Intent pickIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                        putRingtonePickerExtras(pickIntent, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        putRingtonePickerExtras(pickIntent, RingtoneManager.TYPE_RINGTONE);
                    }
                    CallIntents.startFragmentActivitySafely(RingtoneFragment2.this, pickIntent, 1001, null);
                    break;
                case R.id.custom_sound_layout:
                    // Storage access is needed before the file picker can open.
                    checkStoragePermission();
                    break;
                case R.id.textfun_ringtone_layout:
                    // Shows or hides the bundled list and flips the arrow to match.
                    if (soundList.getVisibility() == View.VISIBLE) {
                        soundList.setVisibility(View.GONE);
                        textfunMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_con_down));
                    } else {
                        textfunMoreIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_con_up));
                        soundList.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }
}
