/*
 * Keeps one record row's views in step with a RecordInfo and forwards its four button clicks to a
 * RecordItemClickListener. Setters and observable-change callbacks only OR bits into mDirtyFlags
 * and request a rebind. executeBindings then takes and clears those bits under the lock and
 * rereads only the observables whose own bit, the record bit or the all-bindings bit is set. It
 * re-registers for their next change and writes just the views those values feed. The checkbox is
 * two-way: checkedListener copies user toggles into recordInfo.checked, and bit 0x200 pushes model
 * changes back to the box.
 */
package com.prinono.callfree.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.ui.listener.IndexClickListener;
import com.textfun.text.free.call.R;

/**
 * Implements IndexClickListener.ClickCallback so that the four IndexClickListener instances built
 * in the constructor can call onItemClick with their own source id.
 */
public class ItemRecordBindingImpl extends ItemRecordBindingBase implements IndexClickListener.ClickCallback{

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have ids but no bound expressions get the fixed slots 16 to 19 in the
        // 20-entry array that mapBindings fills.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.time_tv_container, 16);
        sViewsWithIds.put(R.id.tv_current_time, 17);
        sViewsWithIds.put(R.id.tv_total_time, 18);
        sViewsWithIds.put(R.id.tv_edit_btn, 19);
    }
    // views
    @NonNull
    private final LinearLayout containerLayout;
    @NonNull
    private final RelativeLayout backgroundLayout;
    /**
     * Each of the four click listeners is created once in the constructor and attached to its
     * button in executeBindings when bit 0x1000 is set.
     */
    @Nullable
    private final View.OnClickListener editClickListener;
    @Nullable
    private final View.OnClickListener deleteClickListener;
    @Nullable
    private final View.OnClickListener shareClickListener;
    @Nullable
    private final View.OnClickListener playClickListener;
    // Inverse Binding Event Handlers
    private InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes the checkbox state back to recordInfo.checked
            boolean isChecked = selectCheck.isChecked();
            // mRecordInfo is read at toggle time, so a toggle always lands in whichever record is
            // bound now; if the record or its checked field is null, the new state is dropped.
            RecordInfo recordInfo = mRecordInfo;
            // recordInfo.checked can be set
            boolean recordInfoCheckedJavaLangObjectNull = false;
            // recordInfo.checked != null
            boolean recordInfoCheckedJavaLangObjectNull1 = false;
            // recordInfo != null
            boolean recordInfoJavaLangObjectNull = false;


            recordInfoJavaLangObjectNull = (recordInfo) != (null);
            if (recordInfoJavaLangObjectNull) {



                // recordInfo.checked != null
                recordInfoCheckedJavaLangObjectNull1 = (((recordInfo.checked)) != (null));
                if (recordInfoCheckedJavaLangObjectNull1) {


                    recordInfoCheckedJavaLangObjectNull = true;
                }
            }
            // Setting checked fires onChangeRecordInfoChecked, which dirties 0x200; the next
            // rebind's setChecked leaves the box alone because its state already matches, so the
            // round trip stops there.
            if (recordInfoCheckedJavaLangObjectNull) {
                recordInfo.checked.set(isChecked);
            }
        }
    };
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the first pass;
     * the constructor's invalidateAll then replaces this with 0x1000.
     */
    private long mDirtyFlags = -1L;

    public ItemRecordBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and returns 20 slots, which the private
        // constructor casts and hands to the base class.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private ItemRecordBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 10 matches the registration slots 0 to 9 used with updateRegistration in
        // executeBindings. Each array index must line up with the base constructor's parameter in
        // the same position, or the casts throw ClassCastException.
        super(bindingComponent, root, 10
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[2]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.ProgressBar) bindings[8]
            , (androidx.appcompat.widget.AppCompatSeekBar) bindings[13]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[18]
            );
        // Clears the tags that mapBindings used to locate each view, so those tags do not stay on
        // the views after lookup.
        this.selectCheck.setTag(null);
        this.playButtonIcon.setTag(null);
        this.statusIcon.setTag(null);
        this.playIcon.setTag(null);
        // Slots 0 and 1 are kept only in this class because the base class declares no field for
        // them.
        this.containerLayout = (android.widget.LinearLayout) bindings[0];
        this.containerLayout.setTag(null);
        this.backgroundLayout = (android.widget.RelativeLayout) bindings[1];
        this.backgroundLayout.setTag(null);
        this.playerContainer.setTag(null);
        this.downloadProgress.setTag(null);
        this.playSeekBar.setTag(null);
        this.currentTimeText.setTag(null);
        this.editButton.setTag(null);
        this.totalTimeText.setTag(null);
        this.shareButton.setTag(null);
        this.statusText.setTag(null);
        this.deleteButton.setTag(null);
        this.fileSizeText.setTag(null);
        // Stores this binding as the root view's tag so the binding can be looked up again from
        // the view.
        setRootTag(root);
        // listeners
        this.editClickListener = new IndexClickListener(this, 3);
        this.deleteClickListener = new IndexClickListener(this, 4);
        this.shareClickListener = new IndexClickListener(this, 1);
        this.playClickListener = new IndexClickListener(this, 2);
        // Dirties everything so the first pass fills every view and attaches the click and
        // checkbox listeners, which are only set when bit 0x1000 is present.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment is enough here: apart from the branch bit 0x20000000, every
                // mask executeBindings tests includes 0x1000, so bits already pending are covered
                // anyway.
                mDirtyFlags = 0x1000L;
        }
        // Schedules executeBindings for a later frame instead of binding immediately.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit, including the initial -1L, means executeBindings still has work to do.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Variable id 1 goes to setRecordInfo and 2 to setListener; any other id changes
            // nothing and returns false to report that this layout has no such variable.
            if (1 == variableId) {
                // A value of the wrong type for either id throws ClassCastException from the cast.
                setRecordInfo((com.prinono.callfree.modules.entity.RecordInfo) variable);
            }
            else if (2 == variableId) {
                setListener((com.prinono.callfree.modules.record.RecordListActivity.RecordItemClickListener) variable);
            }
            else {
                variableSet = false;
            }
        return variableSet;
    }

    public void setRecordInfo(@Nullable com.prinono.callfree.modules.entity.RecordInfo RecordInfo) {
        // Bit 0x400 is in every record mask, so swapping records refreshes all record-derived
        // views and moves each observable registration to the new record's fields.
        this.mRecordInfo = RecordInfo;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setListener(@Nullable com.prinono.callfree.modules.record.RecordListActivity.RecordItemClickListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // No mask in executeBindings tests 0x800, so a listener change redraws nothing; it
            // takes effect because onItemClick reads mListener at click time.
            mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration, and slot n always maps to dirty
        // bit 1 << n; slot 6, for example, maps to 0x40 for display_nameObserver. Returning true
        // makes ViewDataBinding request a rebind, while an unknown slot returns false and nothing
        // happens.
        switch (localFieldId) {
            case 0 :
                return onChangeRecordInfoPlayShow((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeRecordInfoGone((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeRecordInfoIsPlaying((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeRecordInfoPlayProgress((androidx.databinding.ObservableInt) object, fieldId);
            case 4 :
                return onChangeRecordInfoDownloadProgress((androidx.databinding.ObservableInt) object, fieldId);
            case 5 :
                return onChangeRecordInfoEditStatus((androidx.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeRecordInfoDisplayName((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeRecordInfoDownloadStatus((androidx.databinding.ObservableInt) object, fieldId);
            case 8 :
                return onChangeRecordInfoFileSize((androidx.databinding.ObservableDouble) object, fieldId);
            case 9 :
                return onChangeRecordInfoChecked((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    private boolean onChangeRecordInfoPlayShow(ObservableBoolean RecordInfoPlayShow, int fieldId) {
        // Only fieldId 0, the whole-value change that the Observable primitive setters report,
        // sets the bit; any other property id is ignored and returns false.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    // Apart from a new record or a full invalidation, this bit is the only trigger
                    // for the play_show block (mask 0x1401).
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoGone(ObservableBoolean RecordInfoGone, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoIsPlaying(ObservableBoolean RecordInfoIsPlaying, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoPlayProgress(ObservableInt RecordInfoPlayProgress, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoDownloadProgress(ObservableInt RecordInfoDownloadProgress, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoEditStatus(ObservableBoolean RecordInfoEditStatus, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * A new string in the ObservableField also arrives as field id 0; bit 0x40 reruns the
     * status-text block guarded by 0x14c0.
     */
    private boolean onChangeRecordInfoDisplayName(androidx.databinding.ObservableField<java.lang.String> RecordInfoDisplayName, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoDownloadStatus(ObservableInt RecordInfoDownloadStatus, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    // Bit 0x80 is in both masks 0x1480 and 0x14c0, so a status change updates the
                    // icon, visibilities and status text together.
                    mDirtyFlags |= 0x80L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoFileSize(ObservableDouble RecordInfoFileSize, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x100L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeRecordInfoChecked(ObservableBoolean RecordInfoChecked, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x200L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing inside the lock means a change that arrives while views are
            // being written sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // recordInfo.checked.get()
        boolean recordInfoCheckedGetRecordInfo = false;
        // recordInfo.play_progress.get()
        int recordInfoPlayProgressGetRecordInfo = 0;
        // recordInfo.download_progress.get()
        int recordInfoDownloadProgressGetRecordInfo = 0;
        // recordInfo.is_playing
        androidx.databinding.ObservableBoolean recordInfoIsPlaying = null;
        // recordInfo.RecordingDuration as int
        int javaLangLongLongValue = 0;
        // recordInfo.edit_status.get()
        boolean recordInfoEditStatusGetRecordInfo = false;
        // Read once into a local, so the whole pass uses one record even if setRecordInfo runs
        // meanwhile.
        com.prinono.callfree.modules.entity.RecordInfo recordInfo = mRecordInfo;
        // recordInfo.play_show.get() ? VISIBLE : GONE
        int viewVISIBLEViewGONE = 0;
        // recordInfo.file_size.get()
        double recordInfoFileSizeGetRecordInfo = 0;
        // recordInfo.gone
        androidx.databinding.ObservableBoolean recordInfoGone = null;
        // recordInfo.gone.get()
        boolean recordInfoGoneGetRecordInfo = false;
        // recordInfo.RecordingDuration
        java.lang.Long recordInfoRecordingDuration = null;
        // recordInfo.gone.get() ? GONE : VISIBLE
        int viewVISIBLEViewGONE1 = 0;
        // downloading label while downloading, otherwise recordInfo.display_nameObserver.get()
        java.lang.String recordInfoDisplayNameJavaLangObjectNullRecordInfoDisplayNameGetRecordInfoNullStringRecordInfoDisplayName = null;
        android.graphics.drawable.Drawable iconPauseBlackIconPlayArrowBlackImgIsPlaying = null;
        // recordInfo.download_status.get() == 3 ? VISIBLE : GONE
        int viewVISIBLEViewGONE2 = 0;
        // recordInfo.download_status.get() == 2 ? GONE : VISIBLE
        int viewGONEViewVISIBLE = 0;
        // recordInfo.is_playing.get() ? drawable.ic_pause_black : drawable.ic_play_arrow_black
        int drawableIcPauseBlackDrawableIcPlayArrowBlack = 0;
        // recordInfo.play_show.get() ? color.player_gray : color.white
        int colorColorGRAYColorColorWHITE = 0;
        // recordInfo.download_status.get()
        int recordInfoDownloadStatusGetRecordInfo = 0;
        // recordInfo.play_show
        androidx.databinding.ObservableBoolean recordInfoPlayShow = null;
        // recordInfo.download_progress
        androidx.databinding.ObservableInt recordInfoDownloadProgress = null;
        // recordInfo.is_playing.get()
        boolean recordInfoIsPlayingGetRecordInfo = false;
        // recordInfo.download_status
        androidx.databinding.ObservableInt recordInfoDownloadStatus = null;
        // recordInfo.play_show.get()
        boolean recordInfoPlayShowGetRecordInfo = false;
        // recordInfo.edit_status
        androidx.databinding.ObservableBoolean recordInfoEditStatus = null;
        // recordInfo.file_size.get() + fileSizeText.getResources().getString(R.string.kb)
        java.lang.String recordInfoFileSizeGetRecordInfoHolderFileSizeTextGetResourcesGetStringRString = null;
        // recordInfo.file_size
        androidx.databinding.ObservableDouble recordInfoFileSize = null;
        // recordInfo.download_status.get() == 3
        boolean recordInfoDownloadStatusGetRecordInfo3 = false;
        // recordInfo.download_status.get() == 3 ? drawable.ic_record : drawable.ic_record_cloud
        int drawableIcRecordDrawableIcRecordCloud = 0;
        Drawable recordIconDrawable = null;
        // recordInfo.download_status.get() == 2
        boolean recordInfoDownloadStatusGetRecordInfo2 = false;
        // recordInfo.download_status.get() == 2 ? VISIBLE : GONE
        int viewVISIBLEViewGONE3 = 0;
        // recordInfo.edit_status.get() ? VISIBLE : GONE
        int recordInfoEditStatusGetRecordInfoViewVISIBLEViewGONEViewGONEViewVISIBLE1 = 0;
        // recordInfo.play_progress
        androidx.databinding.ObservableInt recordInfoPlayProgress = null;
        // recordInfo.checked
        androidx.databinding.ObservableBoolean recordInfoChecked = null;
        // recordInfo.display_nameObserver
        androidx.databinding.ObservableField<java.lang.String> recordInfoDisplayName = null;
        // recordInfo.display_nameObserver.get()
        java.lang.String recordInfoDisplayNameGetRecordInfoDisplayName = null;

        // 0x17ff covers bits 0 to 10 plus 0x1000, that is any observable, the record or a full
        // rebind; a pass dirtied only by the listener bit 0x800 skips every read.
        if ((dirtyFlags & 0x17ffL) != 0) {
            // Each block's mask is its own observable bit plus 0x400 (new record) and 0x1000
            // (everything); for play_show that gives 0x1401.
            if ((dirtyFlags & 0x1401L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.play_show
                        recordInfoPlayShow = recordInfo.play_show;
                    }
                    // Watches this observable under slot 0 for its next change and drops whatever
                    // slot 0 watched before; with a null record the slot stays unregistered and
                    // the value below stays false.
                    updateRegistration(0, recordInfoPlayShow);


                    if (recordInfoPlayShow != null) {
                        // read recordInfo.play_show.get()
                        recordInfoPlayShowGetRecordInfo = recordInfoPlayShow.get();
                    }
                    // Example: play_show true gives playerContainer VISIBLE on a player_gray
                    // background, and false gives GONE on white. The bits set below only mark the
                    // branch taken in this local copy and never reach mDirtyFlags.
                    if((dirtyFlags & 0x1401L) != 0) {
                        if(recordInfoPlayShowGetRecordInfo) {
                                dirtyFlags |= 0x4000L;
                                dirtyFlags |= 0x1000000L;
                        }
                        else {
                                dirtyFlags |= 0x2000L;
                                dirtyFlags |= 0x0800000L;
                        }
                    }


                    // read recordInfo.play_show.get() ? VISIBLE : GONE
                    viewVISIBLEViewGONE = ((recordInfoPlayShowGetRecordInfo) ? (android.view.View.VISIBLE) : (android.view.View.GONE));

                // read recordInfo.play_show.get() ? color.player_gray : color.white
                colorColorGRAYColorColorWHITE = ((recordInfoPlayShowGetRecordInfo) ? (getColorFromResource(backgroundLayout, R.color.player_gray)) : (getColorFromResource(backgroundLayout, R.color.white)));
            }
            if ((dirtyFlags & 0x1402L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.gone
                        recordInfoGone = recordInfo.gone;
                    }
                    // The logic is inverted here: gone true hides the whole containerLayout row,
                    // and false or a null record shows it.
                    updateRegistration(1, recordInfoGone);


                    if (recordInfoGone != null) {
                        // read recordInfo.gone.get()
                        recordInfoGoneGetRecordInfo = recordInfoGone.get();
                    }
                    if((dirtyFlags & 0x1402L) != 0) {
                        if(recordInfoGoneGetRecordInfo) {
                                dirtyFlags |= 0x4000000L;
                        }
                        else {
                                dirtyFlags |= 0x2000000L;
                        }
                    }


                    // read recordInfo.gone.get() ? GONE : VISIBLE
                    viewVISIBLEViewGONE1 = ((recordInfoGoneGetRecordInfo) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
            if ((dirtyFlags & 0x1404L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.is_playing
                        recordInfoIsPlaying = recordInfo.is_playing;
                    }
                    // is_playing true picks the pause icon, and false or a null record picks the
                    // play arrow.
                    updateRegistration(2, recordInfoIsPlaying);


                    if (recordInfoIsPlaying != null) {
                        // read recordInfo.is_playing.get()
                        recordInfoIsPlayingGetRecordInfo = recordInfoIsPlaying.get();
                    }
                    if((dirtyFlags & 0x1404L) != 0) {
                        if(recordInfoIsPlayingGetRecordInfo) {
                                dirtyFlags |= 0x100000000L;
                        }
                        else {
                                dirtyFlags |= 0x80000000L;
                        }
                    }


                    // read recordInfo.is_playing.get() ? drawable.ic_pause_black : drawable.ic_play_arrow_black
                    drawableIcPauseBlackDrawableIcPlayArrowBlack = ((recordInfoIsPlayingGetRecordInfo) ? (R.drawable.ic_pause_black) : (R.drawable.ic_play_arrow_black));

                // The drawable is loaded through AppCompatResources using playIcon's context, so
                // vector resources resolve on older platform versions.
                iconPauseBlackIconPlayArrowBlackImgIsPlaying = androidx.appcompat.content.res.AppCompatResources.getDrawable(playIcon.getContext(), drawableIcPauseBlackDrawableIcPlayArrowBlack);
            }
            if ((dirtyFlags & 0x1408L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.play_progress
                        recordInfoPlayProgress = recordInfo.play_progress;
                    }
                    // play_progress only sets the seek bar position; the bar's range comes from
                    // RecordingDuration in the 0x1400 block.
                    updateRegistration(3, recordInfoPlayProgress);


                    if (recordInfoPlayProgress != null) {
                        // read recordInfo.play_progress.get()
                        recordInfoPlayProgressGetRecordInfo = recordInfoPlayProgress.get();
                    }
            }
            if ((dirtyFlags & 0x1410L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.download_progress
                        recordInfoDownloadProgress = recordInfo.download_progress;
                    }
                    // download_progress feeds downloadProgress whether or not the bar is visible;
                    // its visibility is decided by download_status.
                    updateRegistration(4, recordInfoDownloadProgress);


                    if (recordInfoDownloadProgress != null) {
                        // read recordInfo.download_progress.get()
                        recordInfoDownloadProgressGetRecordInfo = recordInfoDownloadProgress.get();
                    }
            }
            if ((dirtyFlags & 0x1420L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.edit_status
                        recordInfoEditStatus = recordInfo.edit_status;
                    }
                    // edit_status true shows the selection checkbox, and false or a null record
                    // hides it.
                    updateRegistration(5, recordInfoEditStatus);


                    if (recordInfoEditStatus != null) {
                        // read recordInfo.edit_status.get()
                        recordInfoEditStatusGetRecordInfo = recordInfoEditStatus.get();
                    }
                    if((dirtyFlags & 0x1420L) != 0) {
                        if(recordInfoEditStatusGetRecordInfo) {
                                dirtyFlags |= 0x10000000L;
                        }
                        else {
                                dirtyFlags |= 0x8000000L;
                        }
                    }

                // read recordInfo.edit_status.get() ? VISIBLE : GONE
                recordInfoEditStatusGetRecordInfoViewVISIBLEViewGONEViewGONEViewVISIBLE1 = ((recordInfoEditStatusGetRecordInfo) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x14c0 adds display_nameObserver's bit 0x40 to download_status's 0x80 because the
            // status text depends on both. A name-only change rereads the status here but skips
            // the icon and visibility work guarded by 0x1480.
            if ((dirtyFlags & 0x14c0L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.download_status
                        recordInfoDownloadStatus = recordInfo.download_status;
                    }
                    updateRegistration(7, recordInfoDownloadStatus);


                    if (recordInfoDownloadStatus != null) {
                        // read recordInfo.download_status.get()
                        recordInfoDownloadStatusGetRecordInfo = recordInfoDownloadStatus.get();
                    }
                    // Status 3 picks ic_record and shows fileSizeText; any other status, including
                    // 0 from a null record, picks ic_record_cloud and hides the size.
                    if((dirtyFlags & 0x1480L) != 0) {
                        // read recordInfo.download_status.get() == 3
                        recordInfoDownloadStatusGetRecordInfo3 = (((recordInfoDownloadStatusGetRecordInfo)) == (3));
                        if((dirtyFlags & 0x1480L) != 0) {
                            if(recordInfoDownloadStatusGetRecordInfo3) {
                                    dirtyFlags |= 0x10000L;
                                    dirtyFlags |= 0x40000L;
                            }
                            else {
                                    dirtyFlags |= 0x8000L;
                                    dirtyFlags |= 0x20000L;
                            }
                        }


                        // read recordInfo.download_status.get() == 3 ? drawable.ic_record : drawable.ic_record_cloud
                        drawableIcRecordDrawableIcRecordCloud = ((recordInfoDownloadStatusGetRecordInfo3) ? (R.drawable.ic_record) : (R.drawable.ic_record_cloud));
                        recordIconDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(statusIcon.getContext(), drawableIcRecordDrawableIcRecordCloud);

                        // read recordInfo.download_status.get() == 3 ? VISIBLE : GONE
                        viewVISIBLEViewGONE2 = ((recordInfoDownloadStatusGetRecordInfo3) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    }


                    // read recordInfo.download_status.get() == 2
                    recordInfoDownloadStatusGetRecordInfo2 = (((recordInfoDownloadStatusGetRecordInfo)) == (2));
                    // Status 2 shows downloadProgress and hides both time texts; any other status
                    // does the reverse.
                    if((dirtyFlags & 0x1480L) != 0) {
                        if(recordInfoDownloadStatusGetRecordInfo2) {
                                dirtyFlags |= 0x100000L;
                                dirtyFlags |= 0x400000L;
                        }
                        else {
                                dirtyFlags |= 0x80000L;
                                dirtyFlags |= 0x200000L;
                        }
                    }
                    // Bit 0x20000000 is set only when the status is not 2, and it is what lets the
                    // display name be read after this batch. With status 2 the name is neither
                    // read nor registered, and statusText shows the downloading string instead.
                    if((dirtyFlags & 0x14c0L) != 0) {
                        if(recordInfoDownloadStatusGetRecordInfo2) {
                                dirtyFlags |= 0x40000000L;
                        }
                        else {
                                dirtyFlags |= 0x20000000L;
                        }
                    }


                    if((dirtyFlags & 0x1480L) != 0) {
                        // read recordInfo.download_status.get() == 2 ? VISIBLE : GONE
                        viewVISIBLEViewGONE3 = ((recordInfoDownloadStatusGetRecordInfo2) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                        // read recordInfo.download_status.get() == 2 ? GONE : VISIBLE
                        viewGONEViewVISIBLE = ((recordInfoDownloadStatusGetRecordInfo2) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                    }
            }
            if ((dirtyFlags & 0x1500L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.file_size
                        recordInfoFileSize = recordInfo.file_size;
                    }
                    // Example: file_size 12.5 becomes "12.5" followed by the kb string. Java's
                    // double formatting gives "12.0" for a whole number and switches to exponent
                    // form for values of ten million or more.
                    updateRegistration(8, recordInfoFileSize);


                    if (recordInfoFileSize != null) {
                        // read recordInfo.file_size.get()
                        recordInfoFileSizeGetRecordInfo = recordInfoFileSize.get();
                    }


                    // read recordInfo.file_size.get() + fileSizeText.getResources().getString(R.string.kb)
                    recordInfoFileSizeGetRecordInfoHolderFileSizeTextGetResourcesGetStringRString = recordInfoFileSizeGetRecordInfo + "" + fileSizeText.getResources().getString(R.string.kb);
            }
            if ((dirtyFlags & 0x1400L) != 0) {
                    // read recordInfo != null ? recordInfo.RecordingDuration : 0
                    recordInfoRecordingDuration = ((recordInfo) != (null)) ? (recordInfo.RecordingDuration) : (0L);
                    if (recordInfoRecordingDuration != null) {
                        // intValue keeps only the low 32 bits, so a duration above
                        // Integer.MAX_VALUE wraps around.
                        javaLangLongLongValue = recordInfoRecordingDuration.intValue();
                    }
            }
            if ((dirtyFlags & 0x1600L) != 0) {
                    if (recordInfo != null) {
                        // read recordInfo.checked
                        recordInfoChecked = recordInfo.checked;
                    }
                    // Slot 9 watches checked, so both a model change and checkedListener's
                    // write-back bring the pass here.
                    updateRegistration(9, recordInfoChecked);


                    if (recordInfoChecked != null) {
                        // read recordInfo.checked.get()
                        recordInfoCheckedGetRecordInfo = recordInfoChecked.get();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x20000000L) != 0) {
                if (recordInfo != null) {
                    // read recordInfo.display_nameObserver
                    recordInfoDisplayName = recordInfo.display_nameObserver;
                }
                // Trace: with status 0 and the name set to X, bit 0x40 runs the 0x14c0 block,
                // which sets 0x20000000; X is then read here, and statusText becomes X.
                updateRegistration(6, recordInfoDisplayName);


                if (recordInfoDisplayName != null) {
                    // read recordInfo.display_nameObserver.get()
                    recordInfoDisplayNameGetRecordInfoDisplayName = recordInfoDisplayName.get();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x14c0L) != 0) {

                    // read recordInfo.download_status.get() == 2 ? string.downloading : recordInfo.display_nameObserver.get()
                    recordInfoDisplayNameJavaLangObjectNullRecordInfoDisplayNameGetRecordInfoNullStringRecordInfoDisplayName = ((recordInfoDownloadStatusGetRecordInfo2) ? (statusText.getResources().getString(R.string.downloading)) : (recordInfoDisplayNameGetRecordInfoDisplayName));
        }
        // batch finished

        if ((dirtyFlags & 0x1401L) != 0) {

            // Each write is guarded by the same mask as the read that computed its value. Without
            // that, the zero or null defaults declared above would overwrite views whose inputs
            // did not change.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.backgroundLayout, androidx.databinding.adapters.Converters.convertColorToDrawable(colorColorGRAYColorColorWHITE));
            this.playerContainer.setVisibility(viewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1404L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.playIcon, iconPauseBlackIconPlayArrowBlackImgIsPlaying);
        }
        if ((dirtyFlags & 0x1400L) != 0) {

            // The maximum is set from the record's duration, while the position comes from
            // play_progress in the 0x1408 write.
            this.playSeekBar.setMax(javaLangLongLongValue);
        }
        if ((dirtyFlags & 0x1480L) != 0) {

            this.currentTimeText.setVisibility(viewGONEViewVISIBLE);
            this.totalTimeText.setVisibility(viewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1600L) != 0) {

            // The adapter calls setChecked only when the state differs, so pushing the model value
            // does not loop back through checkedListener.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.selectCheck, recordInfoCheckedGetRecordInfo);
        }
        if ((dirtyFlags & 0x1500L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fileSizeText, recordInfoFileSizeGetRecordInfoHolderFileSizeTextGetResourcesGetStringRString);
        }
        if ((dirtyFlags & 0x1420L) != 0) {

            this.selectCheck.setVisibility(recordInfoEditStatusGetRecordInfoViewVISIBLEViewGONEViewGONEViewVISIBLE1);
        }
        if ((dirtyFlags & 0x1402L) != 0) {

            this.containerLayout.setVisibility(viewVISIBLEViewGONE1);
        }
        if ((dirtyFlags & 0x1410L) != 0) {

            this.downloadProgress.setProgress(recordInfoDownloadProgressGetRecordInfo);
        }
        if ((dirtyFlags & 0x1408L) != 0) {

            androidx.databinding.adapters.SeekBarBindingAdapter.setProgress(this.playSeekBar, recordInfoPlayProgressGetRecordInfo);
        }
        if ((dirtyFlags & 0x14c0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, recordInfoDisplayNameJavaLangObjectNullRecordInfoDisplayNameGetRecordInfoNullStringRecordInfoDisplayName);
        }
        if ((dirtyFlags & 0x1480L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.statusIcon, recordIconDrawable);
            // downloadProgress and fileSizeText are never both visible: status 2 shows only the
            // bar, status 3 only the size, and any other status neither.
            this.downloadProgress.setVisibility(viewVISIBLEViewGONE3);
            this.fileSizeText.setVisibility(viewVISIBLEViewGONE2);
        }
        if ((dirtyFlags & 0x1000L) != 0) {

            // Listeners are attached only on a full invalidation, which the constructor triggers;
            // the click listener fields are final and never need replacing. No extra
            // OnCheckedChangeListener is passed, only checkedListener as the inverse-binding hook.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.selectCheck, null, checkedListener);
            this.playButtonIcon.setOnClickListener(playClickListener);
            this.editButton.setOnClickListener(editClickListener);
            this.shareButton.setOnClickListener(shareClickListener);
            this.deleteButton.setOnClickListener(deleteClickListener);
        }
    }
    // callback impls
    @Override
    public final void onItemClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.prinono.callfree.modules.record.RecordListActivity.RecordItemClickListener listener = mListener;
        // recordInfo
        com.prinono.callfree.modules.entity.RecordInfo recordInfo = mRecordInfo;
        // listener != null
        boolean listenerJavaLangObjectNull = false;



        // mListener and mRecordInfo are copied into locals first, so they cannot change between
        // the null check and the call. Ids 1 to 4 all pass the clicked View and the current
        // record, which may be null; without a listener the click is dropped, and any other id
        // does nothing.
        switch(sourceId) {
            case 1: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {



                    listener.onItemButtonClick(callbackArg_0, recordInfo);
                }
                break;
            }
            case 2: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {



                    listener.onItemButtonClick(callbackArg_0, recordInfo);
                }
                break;
            }
            case 3: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {



                    listener.onItemButtonClick(callbackArg_0, recordInfo);
                }
                break;
            }
            case 4: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {



                    listener.onItemButtonClick(callbackArg_0, recordInfo);
                }
                break;
            }
            default: {
            }
        }
    }
    /* flag mapping
        flag 0 (0x1L): recordInfo.play_show
        flag 1 (0x2L): recordInfo.gone
        flag 2 (0x4L): recordInfo.is_playing
        flag 3 (0x8L): recordInfo.play_progress
        flag 4 (0x10L): recordInfo.download_progress
        flag 5 (0x20L): recordInfo.edit_status
        flag 6 (0x40L): recordInfo.display_nameObserver
        flag 7 (0x80L): recordInfo.download_status
        flag 8 (0x100L): recordInfo.file_size
        flag 9 (0x200L): recordInfo.checked
        flag 10 (0x400L): recordInfo
        flag 11 (0x800L): listener
        flag 12 (0x1000L): all bindings
    flag mapping end*/
}
