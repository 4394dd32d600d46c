/*
 * Persisted call recording row, saved through LitePal by extending LitePalSupport, that also
 * carries data-binding state for the list UI. Call details and the recording URL are stored
 * fields; the Observable fields hold selection, edit, download and playback state that bound views
 * watch. Local file paths come from CallUtils using the recording URL, and needDownloaded checks
 * the completed path.
 */
package com.prinono.callfree.modules.entity;

import android.content.Context;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.common.firebase.database.CommonUser;
import com.prinono.callfree.util.CallUtils;

import java.io.File;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class RecordInfo extends LitePalSupport {

    public String FromNum, ToNum;
    public long StartTime, RecordingDuration;
    public String RecordingUrl;
    public String expired;
    public double RecordingPrice;
    public String display_name;

    /**
     * Declared unique with default unknown, so two saved rows cannot share the same CallUUID
     * value.
     */
    @Column(defaultValue = "unknown", unique = true)
    public String CallUUID;
    public int receive;
    public boolean favourite;
    /**
     * Set from the current CommonUser each time an instance is constructed.
     */
    public String uid = CommonUser.getCurrentUser().getUid();

    public ObservableBoolean checked = new ObservableBoolean();
    public ObservableBoolean edit_status = new ObservableBoolean();

    /**
     * These are final so bound views keep the same observable objects; state changes go through
     * their set methods, not by replacing the field.
     */
    public final ObservableInt download_status = new ObservableInt();
    public final ObservableInt download_progress = new ObservableInt();
    public final ObservableDouble file_size = new ObservableDouble();
    public final ObservableBoolean gone = new ObservableBoolean();
    public final ObservableField<String> display_nameObserver = new ObservableField<>();


    public final ObservableBoolean play_show = new ObservableBoolean();
    public final ObservableBoolean is_playing = new ObservableBoolean();
    public final ObservableInt play_progress = new ObservableInt();


    public String generateRecordCompletePath(Context context) {
        return CallUtils.getRecordFilePath(context, "Record", RecordingUrl);
    }

    public String generateRecordTmpPath(Context context) {
        return CallUtils.getTempRecordPath(context, "Record", RecordingUrl);
    }

    /**
     * True when no file exists at the completed path; the temporary path is not checked.
     */
    public boolean needDownloaded(Context context) {
        return !new File(generateRecordCompletePath(context)).exists();
    }


    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

}
