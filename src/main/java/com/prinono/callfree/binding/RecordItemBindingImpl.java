/*
 * Binds one call-record list row to a RecordInfo model and routes the row's clicks to a handler.
 * Ten observable fields of RecordInfo each have their own slot, and a change in one marks a bit in
 * mDirtyFlags. Setting the model or the handler marks bit 10 or 11, and invalidateAll marks bit
 * 12. executeBindings takes and clears those bits under the lock, re-reads only the fields behind
 * set bits, moves their observers and writes visibility, drawables, text and progress to the
 * views. Clicks on four views reach onItemClick through IndexClickListener, and the item check box
 * writes its state back into the model's checked field.
 */
package com.prinono.callfree.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.record.fragment.AllRecordListFragment;
import com.prinono.callfree.ui.listener.IndexClickListener;
import com.textfun.text.free.call.R;

public class RecordItemBindingImpl extends RecordItemBinding implements IndexClickListener.ClickCallback {

    /**
     * No included layouts, so mapBindings creates no nested bindings for this row.
     */
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Views with these ids are found by id rather than by binding tag and land in slots 18 to 21
     * of the bindings array; the base constructor takes those four and keeps none of them.
     */
    private static final SparseIntArray VIEW_ID_TIMES = new SparseIntArray();
    static {
        VIEW_ID_TIMES.put(R.id.time_tv_container, 18);
        VIEW_ID_TIMES.put(R.id.tv_current_time, 19);
        VIEW_ID_TIMES.put(R.id.tv_total_time, 20);
        VIEW_ID_TIMES.put(R.id.tv_edit_btn, 21);
    }
    /**
     * This is the write-back half of the checked binding. It is attached to checkBox only in a
     * pass carrying bit 12 and copies the box's new state into mRecordInfo.checked. That set fires
     * slot 9 and marks bit 0x200, so the next pass sets the box from the model. With no model or a
     * null checked field, the toggle changes only the view.
     */
    private InverseBindingListener
            checkedCallback = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean isChecked = checkBox.isChecked();
            // 获取当前check的状态
            // 如果属性绑定了才执行
            RecordInfo model = mRecordInfo;
            boolean modelUnbox = (model != null);
            if (modelUnbox) {
                ObservableBoolean info = model.checked;
                boolean infoUnbox = (info != null);
                if (infoUnbox) {
                    // 回调实现属性的更新
                    info.set(isChecked);
                }
            }
        }
    };
    /**
     * Pending-change bits, guarded by synchronized(this); the bit numbers follow the flag mapping
     * at the end of the class. Starting at -1 marks everything pending, and the constructor's
     * invalidateAll then narrows it to bit 12, which every field mask in executeBindings includes.
     */
    private long mDirtyFlags = -1L;
    /**
     * The ALL tab's handler; it takes the place of the base's favourites-tab handler field.
     */
    protected AllRecordListFragment.RecordClickHandler mRecordHandler;
    /**
     * Root LinearLayout of the row (slot 0); it is hidden as a whole when recordInfo.gone is true.
     */
    private final android.widget.LinearLayout mContainer;
    /**
     * RelativeLayout from slot 2, whose background colour follows play_show.
     */
    private final android.widget.RelativeLayout mRelativeRoot;
    /**
     * The listeners carry source ids 1 to 4, which onItemClick switches on: 1 is moreButton, 2
     * selectCheckBox, 3 deleteButton and 4 nameText.
     */
    private final View.OnClickListener mClickListener2;
    private final View.OnClickListener mClickListener1;
    private final View.OnClickListener mClickListener4;
    private final View.OnClickListener mClickListener3;

    /**
     * Public entry point: mapBindings fills a 22-slot array from the root's tagged views and the
     * id map, then the private constructor casts each slot to its view type.
     */
    public RecordItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, INCLUDES, VIEW_ID_TIMES));
    }

    private RecordItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The ten observable slots match ids 0 to 9 in onFieldChange. Slots 18, 19, 21 and 20 go
        // to the base's discarded parameters, so those views have no field anywhere.
        super(bindingComponent, root, 10
                , (android.widget.CheckBox) bindings[12]
                , (androidx.appcompat.widget.AppCompatCheckBox) bindings[3]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.ImageView) bindings[6]
                , (android.widget.ImageView) bindings[16]
                , (android.widget.LinearLayout) bindings[13]
                , (android.widget.ProgressBar) bindings[10]
                , (androidx.appcompat.widget.AppCompatSeekBar) bindings[14]
                , (android.widget.LinearLayout) bindings[18]
                , (android.widget.TextView) bindings[19]
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[15]
                , (android.widget.TextView) bindings[7]
                , (android.widget.ImageView) bindings[11]
                , (android.widget.TextView) bindings[21]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[9]
                , (android.widget.TextView) bindings[17]
                , (android.widget.TextView) bindings[8]
                , (android.widget.TextView) bindings[20]
        );
        // Clears the tag each view was located by, leaving the view's tag free; the four views
        // mapped by id are not touched here.
        this.selectCheckBox.setTag(null);
        this.checkBox.setTag(null);
        this.typeIcon.setTag(null);
        this.directionIcon.setTag(null);
        this.playIcon.setTag(null);
        // The root and slot-2 layouts have no base fields, so only this class keeps them.
        this.mContainer = (android.widget.LinearLayout) bindings[0];
        this.mContainer.setTag(null);
        this.mRelativeRoot = (android.widget.RelativeLayout) bindings[2];
        this.mRelativeRoot.setTag(null);
        this.playContainer.setTag(null);
        this.progressBar.setTag(null);
        this.seekBar.setTag(null);
        this.downloadLabel.setTag(null);
        this.deleteButton.setTag(null);
        this.statusIndicator.setTag(null);
        this.moreButton.setTag(null);
        this.statusText.setTag(null);
        this.sizeLabel.setTag(null);
        this.nameText.setTag(null);
        this.fileSizeText.setTag(null);
        // Tags the root with this binding so the binding can be looked up from the view.
        setRootTag(root);
        // listeners
        mClickListener2 = new IndexClickListener(this, 2);
        mClickListener1 = new IndexClickListener(this, 1);
        mClickListener4 = new IndexClickListener(this, 4);
        mClickListener3 = new IndexClickListener(this, 3);
        // Makes the first executeBindings pass do everything: bit 12 attaches the listeners, and
        // because every field mask includes it, all fields are read even before a model is set.
        invalidateAll();
    }

    /**
     * Called when a registered observable notifies. localFieldId is the slot given to
     * updateRegistration, so slot 4 is download_progress and slot 7 is download_status. Each
     * handler returns true only when it marked a bit, which asks for a rebind; any other slot
     * returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onPlayShowChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        case 1 :
            return onGoneChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        case 2 :
            return onPlayProgressChanged((androidx.databinding.ObservableInt) object, fieldId);
        case 3 :
            return onIsPlayingChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        case 4 :
            return onDownloadProgressChanged((androidx.databinding.ObservableInt) object, fieldId);
        case 5 :
            return onEditStatusChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        case 6 :
            return onDisplayNameChanged((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        case 7 :
            return onDownloadStatusChanged((androidx.databinding.ObservableInt) object, fieldId);
        case 8 :
            return onFileSizeChanged((androidx.databinding.ObservableDouble) object, fieldId);
        case 9 :
            return onCheckedChanged((androidx.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }

    /**
     * fieldId 0 means the whole observable changed, which is the notice a plain ObservableBoolean
     * sends on set; bit 0x1 is then set under the lock. The handlers below follow this shape, each
     * with its own bit from 0x2 up to 0x200 for slots 1 to 9.
     */
    private boolean onPlayShowChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x2 drives mask 0x1402 and the row container's visibility.
     */
    private boolean onGoneChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 appears only in mask 0x1404, so a progress tick touches nothing but seekBar.
     */
    private boolean onPlayProgressChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x8 picks the playIcon drawable through mask 0x1408.
     */
    private boolean onIsPlayingChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x10 appears only in mask 0x1410, which writes progressBar's progress.
     */
    private boolean onDownloadProgressChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x20 reaches mask 0x1420, which re-reads edit_status and sets checkBox visibility.
     */
    private boolean onEditStatusChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x40 enters executeBindings through mask 0x14c0, so a name change also re-reads
     * download_status before the name is used.
     */
    private boolean onDisplayNameChanged(androidx.databinding.ObservableField<java.lang.String> ObservableField, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x80 is in both 0x1480 and 0x14c0, so one status change updates visibility, the type
     * icon and the status text together.
     */
    private boolean onDownloadStatusChanged(androidx.databinding.ObservableInt ObservableInt, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x100 reaches mask 0x1500, which rebuilds the size text.
     */
    private boolean onFileSizeChanged(androidx.databinding.ObservableDouble ObservableDouble, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x200 reaches mask 0x1600, which writes the box's checked state.
     */
    private boolean onCheckedChanged(androidx.databinding.ObservableBoolean ObservableBoolean, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    /**
     * Routes variable ids: 1 sets the record and 2 sets the handler. A value of the wrong type
     * throws ClassCastException from the cast. Any other id returns false and leaves this binding
     * unchanged.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (1 == variableId) {
            setRecordInfo((com.prinono.callfree.modules.entity.RecordInfo) variable);
        }
        else if (2 == variableId) {
            setRecordHandler((AllRecordListFragment.RecordClickHandler) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Replaces the pending bits with bit 12 rather than adding to them; every field mask includes
     * bit 12, so the next pass recomputes all views and re-attaches the listeners.
     */
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    /**
     * True while any bit is set, for example from construction until the first executeBindings
     * pass.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one pass: it snapshots the bits, computes each value whose mask matches, then writes
     * views under the same masks. For example, if only play_progress changed, dirtyFlags is 0x4,
     * so only the 0x1404 block runs and only seekBar's progress is written.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the bits under the lock, so a change arriving mid-pass sets fresh bits
        // and asks for another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        int recordInfoReceive3 = 0;
        long sizeLong = 0;
        int recordingDuration = 0;
        androidx.databinding.ObservableInt recordInfoDownloadProgress1 = null;
        androidx.databinding.ObservableBoolean recordInfoEditStatus6 = null;
        androidx.databinding.ObservableBoolean recordInfoIsPlaying4 = null;
        androidx.databinding.ObservableField<java.lang.String> recordInfoDisplayNameObserver2 = null;
        androidx.databinding.ObservableInt recordInfoPlayProgress2 = null;
        androidx.databinding.ObservableInt recordInfoDownloadStatus6 = null;
        int recordInfoDownloadProgressF1 = 0;
        boolean recordInfoPlayShowF0 = false;
        boolean recordingDurationBoolean = false;
        boolean recordInfoIsPlayingF4 = false;
        boolean recordInfoEditStatusF6 = false;
        double recordInfoFileSizeF8 = 0;
        boolean recordInfoCheckedF9 = false;
        int recordInfoDownloadStatusF7 = 0;
        int recordInfoPlayProgressF2 = 0;
        // Local copy of the model. When it is null, every observable below stays null and the
        // defaults apply: false, 0 or 0.0.
        com.prinono.callfree.modules.entity.RecordInfo recordInfo = mRecordInfo;
        androidx.databinding.ObservableBoolean recordInfoGone2 = null;
        androidx.databinding.ObservableBoolean recordInfoPlayShow0 = null;
        int colorList= 0;
        int recordInfoPlayShowVisibility = 0;
        int recordInfoGoneVisibility = 0;
        int recordInfoEditStatusVISIBLEGONE = 0;
        int recordInfoFileSizeInt7 = 0;
        androidx.databinding.ObservableDouble recordInfoFileSize8 = null;
        // download_status == 3: the record is downloaded
        boolean recordInfoDownloadStatusBoolean7 = false;
        // download_status == 2: the record is downloading
        boolean recordInfoDownloading = false;
        int recordInfoDownloadedVisibility = 0;
        int recordInfoDownloadStatusGONEVISIBLE = 0;
        int recordInfoDownloadStatusVISIBLEGONE12 = 0;
        java.lang.String recordInfoFileSizeString8 = null;
        java.lang.String statusTextString = null;
        androidx.databinding.ObservableBoolean recordInfoChecked9 = null;
        Drawable recordInfoReceiveDrawable3 = null;
        Drawable recordInfoIsPlayingViews5 = null;
        Drawable recordInfoDownloadStatusDrawable = null;

        // 0x17ff covers bits 0 to 10 and bit 12 but not bit 11, so setting only the handler
        // computes nothing; the handler is read at click time.
        if ((dirtyFlags & 0x17ffL) != 0) {

            // play_show, slot 0: when true, the play row shows and mRelativeRoot gets
            // R.color.player_gray; otherwise the row is GONE and the background is white.
            if ((dirtyFlags & 0x1401L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.play_show
                    recordInfoPlayShow0 = recordInfo.play_show;
                }
                // Moves slot 0's observer to the current play_show object, or drops it when there
                // is none, so an earlier model's changes stop reaching this row; the other
                // updateRegistration calls do the same for their slots.
                updateRegistration(0, recordInfoPlayShow0);


                if (recordInfoPlayShow0 != null) {
                    // read recordInfo.play_show.get()
                    recordInfoPlayShowF0 = recordInfoPlayShow0.get();
                }
                if((dirtyFlags & 0x1401L) != 0) {
                    if(recordInfoPlayShowF0) {
                            dirtyFlags |= 0x10000000L;
                            dirtyFlags |= 0x100000000L;
                    }
                    else {
                            dirtyFlags |= 0x8000000L;
                            dirtyFlags |= 0x80000000L;
                    }
                }


                // read recordInfo.play_show.get() ? android.view.View.VISIBLE : android.view.View.GONE
                recordInfoPlayShowVisibility = recordInfoPlayShowF0 ? View.VISIBLE : View.GONE;
                // read (recordInfo.play_show.get()) ? (R.color.player_gray) : (R.color.white)
                colorList = getColorFromResource(mRelativeRoot, recordInfoPlayShowF0 ? R.color.player_gray
                        : R.color.white);
            }


            // gone, slot 1: true hides the whole row container; false or a missing field leaves it
            // VISIBLE.
            if ((dirtyFlags & 0x1402L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.gone
                    recordInfoGone2 = recordInfo.gone;
                }
                updateRegistration(1, recordInfoGone2);


                if (recordInfoGone2 != null) {
                    // read recordInfo.gone.get()
                    recordingDurationBoolean = recordInfoGone2.get();
                }
                if((dirtyFlags & 0x1402L) != 0) {
                    if(recordingDurationBoolean) {
                            dirtyFlags |= 0x40000000L;
                    }
                    else {
                            dirtyFlags |= 0x20000000L;
                    }
                }


                // read recordInfo.gone.get() ? android.view.View.GONE : android.view.View.VISIBLE
                recordInfoGoneVisibility = recordingDurationBoolean ? View.GONE : View.VISIBLE;
            }

            // receive and RecordingDuration are plain fields with no observer, so they refresh
            // only on bit 10 (a new model) or bit 12. receive == 1 selects ic_record_to, and any
            // other value selects ic_record_from.
            if ((dirtyFlags & 0x1400L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.receive
                    recordInfoReceive3 = recordInfo.receive;
                    // read recordInfo.RecordingDuration
                    sizeLong = recordInfo.RecordingDuration;
                }
                // read recordInfo.receive == 1
                boolean recordInfoReceive1 = (recordInfoReceive3) == (1);
                if((dirtyFlags & 0x1400L) != 0) {
                    if(recordInfoReceive1) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }

                // read (recordInfo.receive == 1) ? @drawable/ic_record_to : @drawable/ic_record_from
                recordInfoReceiveDrawable3 = androidx.appcompat.content.res.AppCompatResources.getDrawable(recordInfoReceive1 ? directionIcon.getContext() : directionIcon.getContext(), recordInfoReceive1 ? R.drawable.ic_record_to : R.drawable.ic_record_from);
                // The long duration is narrowed to int for seekBar's max; Java keeps the low 32
                // bits, so values past Integer.MAX_VALUE wrap around.
                recordingDuration = (int) sizeLong;
            }

            // play_progress, slot 2, becomes seekBar's progress; with no model it is 0.
            if ((dirtyFlags & 0x1404L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.play_progress
                    recordInfoPlayProgress2 = recordInfo.play_progress;
                }
                updateRegistration(2, recordInfoPlayProgress2);


                if (recordInfoPlayProgress2 != null) {
                    // read recordInfo.play_progress.get()
                    recordInfoPlayProgressF2 = recordInfoPlayProgress2.get();
                }
            }
            // is_playing, slot 3: true shows ic_play_black_record on playIcon, and false shows
            // ic_stop_black_record.
            if ((dirtyFlags & 0x1408L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.is_playing
                    recordInfoIsPlaying4 = recordInfo.is_playing;
                }
                updateRegistration(3, recordInfoIsPlaying4);


                if (recordInfoIsPlaying4 != null) {
                    // read recordInfo.is_playing.get()
                    recordInfoIsPlayingF4 = recordInfoIsPlaying4.get();
                }
                if((dirtyFlags & 0x1408L) != 0) {
                    if(recordInfoIsPlayingF4) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }


                // read recordInfo.is_playing.get() ? @drawable/ic_play_black_record : @drawable/ic_stop_black_record
                recordInfoIsPlayingViews5 = androidx.appcompat.content.res.AppCompatResources.getDrawable(recordInfoIsPlayingF4 ? (playIcon.getContext()) : (playIcon.getContext()), recordInfoIsPlayingF4 ? R.drawable.ic_play_black_record : R.drawable.ic_stop_black_record);
            }
            // download_progress, slot 4, sets progressBar's progress; the bar itself is visible
            // only while download_status is 2.
            if ((dirtyFlags & 0x1410L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.download_progress
                    recordInfoDownloadProgress1 = recordInfo.download_progress;
                }
                updateRegistration(4, recordInfoDownloadProgress1);


                if (recordInfoDownloadProgress1 != null) {
                    // read recordInfo.download_progress.get()
                    recordInfoDownloadProgressF1 = recordInfoDownloadProgress1.get();
                }
            }
            // edit_status, slot 5, shows checkBox when true and hides it with GONE otherwise.
            if ((dirtyFlags & 0x1420L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.edit_status
                    recordInfoEditStatus6 = recordInfo.edit_status;
                }
                updateRegistration(5, recordInfoEditStatus6);


                if (recordInfoEditStatus6 != null) {
                    // read recordInfo.edit_status.get()
                    recordInfoEditStatusF6 = recordInfoEditStatus6.get();
                }
                if((dirtyFlags & 0x1420L) != 0) {
                    if(recordInfoEditStatusF6) {
                            dirtyFlags |= 0x400000000L;
                    }
                    else {
                            dirtyFlags |= 0x200000000L;
                    }
                }


                // read recordInfo.edit_status.get() ? android.view.View.VISIBLE : android.view.View.GONE
                recordInfoEditStatusVISIBLEGONE = recordInfoEditStatusF6 ? View.VISIBLE : View.GONE;
            }
            // 0x14c0 joins download_status (0x80) and the display name (0x40); both feed
            // statusText, so a change to either re-reads the status here.
            if ((dirtyFlags & 0x14c0L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.download_status
                    recordInfoDownloadStatus6 = recordInfo.download_status;
                }
                updateRegistration(7, recordInfoDownloadStatus6);


                if (recordInfoDownloadStatus6 != null) {
                    // read recordInfo.download_status.get()
                    recordInfoDownloadStatusF7 = recordInfoDownloadStatus6.get();
                }
                // Icon and visibility values depend on the status alone, so they are computed only
                // for bit 7, 10 or 12, not for a name change.
                if ((dirtyFlags & 0x1480L) != 0) {
                    // read recordInfo.download_status.get() == 3
                    recordInfoDownloadStatusBoolean7 = (recordInfoDownloadStatusF7) == (3);
                    if((dirtyFlags & 0x1480L) != 0) {
                        if(recordInfoDownloadStatusBoolean7) {
                                dirtyFlags |= 0x10000L;
                                dirtyFlags |= 0x100000L;
                                dirtyFlags |= 0x4000000000L;
                        }
                        else {
                                dirtyFlags |= 0x8000L;
                                dirtyFlags |= 0x80000L;
                                dirtyFlags |= 0x2000000000L;
                        }
                    }

                    // read recordInfo.download_status.get() == 3 ? android.view.View.VISIBLE : android.view.View.GONE
                    recordInfoDownloadedVisibility = recordInfoDownloadStatusBoolean7 ? View.VISIBLE : View.GONE;
                    // read recordInfo.download_status.get() == 3 ? @drawable/ic_record_mine_downloaded : @drawable/ic_record_mine_downloading
                    recordInfoDownloadStatusDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(typeIcon.getContext(),
                            recordInfoDownloadStatusBoolean7 ? R.drawable.ic_record_mine_downloaded
                            : R.drawable.ic_record_mine_downloading);
                }

                // read recordInfo.download_status.get() == 2
                recordInfoDownloading = (recordInfoDownloadStatusF7) == (2);
                if((dirtyFlags & 0x1480L) != 0) {
                    if(recordInfoDownloading) {
                            dirtyFlags |= 0x400000L;
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                            dirtyFlags |= 0x2000000L;
                    }
                }
                // When the status is not 2, this sets 0x800000000 in the local copy, which gates
                // reading the display name further down. While downloading (status 2), the name
                // field is not read.
                if((dirtyFlags & 0x14c0L) != 0) {
                    if(recordInfoDownloading) {
                            dirtyFlags |= 0x1000000000L;
                    }
                    else {
                            dirtyFlags |= 0x800000000L;
                    }
                }
                // Status 2 shows progressBar and hides downloadLabel, statusIndicator and
                // fileSizeText with GONE; any other status does the reverse.
                if ((dirtyFlags & 0x1480L) != 0) {
                    // read recordInfo.download_status.get() == 2 ? android.view.View.VISIBLE : android.view.View.GONE
                    recordInfoDownloadStatusVISIBLEGONE12 = (recordInfoDownloading) ? View.VISIBLE : View.GONE;

                    // read recordInfo.download_status.get() == 2 ? android.view.View.GONE : android.view.View.VISIBLE
                    recordInfoDownloadStatusGONEVISIBLE = recordInfoDownloading ? View.GONE : View.VISIBLE;
                }
            }

            // file_size, slot 8, becomes text such as 12.5 followed by the kb string; with no
            // model or field it is 0.0 followed by the same string.
            if ((dirtyFlags & 0x1500L) != 0) {
                if(recordInfo != null) {
                    // read recordInfo.file_size
                    recordInfoFileSize8 = recordInfo.file_size;
                }
                updateRegistration(8, recordInfoFileSize8);


                if (recordInfoFileSize8 != null) {
                    // read recordInfo.file_size.get()
                    recordInfoFileSizeF8 = recordInfoFileSize8.get();
                }
                recordInfoFileSizeString8 = new StringBuilder().append(recordInfoFileSizeF8).append(this.fileSizeText.getResources().getString(R.string.kb)).toString();
            }
            // checked, slot 9, gives the box state that the 0x1600 write applies below.
            if ((dirtyFlags & 0x1600L) != 0) {

                if(recordInfo != null) {
                    // read recordInfo.checked
                    recordInfoChecked9 = recordInfo.checked;
                }
                updateRegistration(9, recordInfoChecked9);


                if (recordInfoChecked9 != null) {
                    // read recordInfo.checked.get()
                    recordInfoCheckedF9 = recordInfoChecked9.get();
                }

            }
        }
        // sizeLabel is made INVISIBLE, keeping its space, while the status is 3 or 2; otherwise
        // recordInfoFileSizeInt7 stays 0, which is View.VISIBLE.
        if ((dirtyFlags & 0x1480L) != 0) {
            boolean downloadedOrDownloading = recordInfoDownloadStatusBoolean7 || recordInfoDownloading;
            if((dirtyFlags & 0x1480L) != 0) {
                if(downloadedOrDownloading) {
                        dirtyFlags |= 0x1000000L;
                }
                else {
                        dirtyFlags |= 0x800000L;
                }
            }

            if (downloadedOrDownloading) {
                recordInfoFileSizeInt7 = View.INVISIBLE;
            }
        }

        // the display name is only read while the record is not downloading
        if ((dirtyFlags & 0x800000000L) != 0) {
            // Reached only when the status is not 2, so the name goes to statusText; a null name
            // gives null text.
            if(recordInfo != null) {
                // read recordInfo.display_nameObserver
                recordInfoDisplayNameObserver2 = recordInfo.display_nameObserver;
            }
            updateRegistration(6, recordInfoDisplayNameObserver2);

            if (recordInfoDisplayNameObserver2 != null) {
                // read recordInfo.display_nameObserver.get()
                statusTextString = recordInfoDisplayNameObserver2.get();
            }
        }
        // While downloading, the downloading string replaces statusText. When none of bits 6, 7,
        // 10 or 12 is set, the text is reset to null, but the write below sits under the same
        // mask, so statusText keeps its current text.
        if ((dirtyFlags & 0x14c0L) != 0) {
            if (recordInfoDownloading) {
                statusTextString = this.statusText.getResources().getString(R.string.downloading);
            }
        }
        else {
            statusTextString = null;
        }

        // Listeners are attached only in a pass carrying bit 12, that is after invalidateAll, and
        // not on every change.
        if ((dirtyFlags & 0x1000L) != 0) {

            this.selectCheckBox.setOnClickListener(mClickListener2);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.checkBox, null, checkedCallback);
            this.deleteButton.setOnClickListener(mClickListener3);
            this.moreButton.setOnClickListener(mClickListener1);
            this.nameText.setOnClickListener(mClickListener4);
        }
        if ((dirtyFlags & 0x1600L) != 0) {

            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.checkBox, recordInfoCheckedF9);
        }
        if ((dirtyFlags & 0x1420L) != 0) {

            this.checkBox.setVisibility(recordInfoEditStatusVISIBLEGONE);
        }
        // With status 3, typeIcon gets ic_record_mine_downloaded, directionIcon and moreButton
        // show, progressBar is GONE, the labels and fileSizeText show, and sizeLabel is INVISIBLE.
        // With status 2, directionIcon and moreButton are GONE, the labels are GONE and
        // progressBar shows instead.
        if ((dirtyFlags & 0x1480L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.typeIcon, recordInfoDownloadStatusDrawable);
            this.directionIcon.setVisibility(recordInfoDownloadedVisibility);
            this.progressBar.setVisibility(recordInfoDownloadStatusVISIBLEGONE12);
            this.downloadLabel.setVisibility(recordInfoDownloadStatusGONEVISIBLE);
            this.statusIndicator.setVisibility(recordInfoDownloadStatusGONEVISIBLE);
            this.moreButton.setVisibility(recordInfoDownloadedVisibility);
            this.sizeLabel.setVisibility(recordInfoFileSizeInt7);
            this.fileSizeText.setVisibility(recordInfoDownloadStatusGONEVISIBLE);
        }
        // Written only with bit 10 or 12, since receive and the duration have no observer.
        if ((dirtyFlags & 0x1400L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.directionIcon, recordInfoReceiveDrawable3);
            this.seekBar.setMax(recordingDuration);
        }
        if ((dirtyFlags & 0x1408L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.playIcon, recordInfoIsPlayingViews5);
        }
        if ((dirtyFlags & 0x1402L) != 0) {

            this.mContainer.setVisibility(recordInfoGoneVisibility);
        }
        // The int colour resolved earlier is wrapped as a ColorDrawable for the background.
        if ((dirtyFlags & 0x1401L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.mRelativeRoot, androidx.databinding.adapters.Converters.convertColorToDrawable(colorList));
            this.playContainer.setVisibility(recordInfoPlayShowVisibility);
        }
        if ((dirtyFlags & 0x1410L) != 0) {

            this.progressBar.setProgress(recordInfoDownloadProgressF1);
        }
        if ((dirtyFlags & 0x1404L) != 0) {

            androidx.databinding.adapters.SeekBarBindingAdapter.setProgress(this.seekBar, recordInfoPlayProgressF2);
        }
        if ((dirtyFlags & 0x14c0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.statusText, statusTextString);
        }
        if ((dirtyFlags & 0x1500L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fileSizeText, recordInfoFileSizeString8);
        }
    }

    /**
     * Sets bit 10, which every field mask includes, so the next pass re-reads all fields of the
     * new model and moves every observer to it. Property id 1 is announced before the rebind is
     * requested.
     */
    public void setRecordInfo(com.prinono.callfree.modules.entity.RecordInfo RecordInfo) {
        this.mRecordInfo = RecordInfo;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * All four sources make the same call, so the handler tells the clicked view apart by the view
     * argument. A null handler drops the click, and a null record is passed on as it is.
     */
    @Override
    public final void onItemClick(int sourceId, android.view.View view) {
        // localize variables for thread safety
        // recordHandler
        AllRecordListFragment.RecordClickHandler recordHandler = mRecordHandler;
        // recordInfo
        com.prinono.callfree.modules.entity.RecordInfo recordInfo = this.mRecordInfo;


        switch (sourceId) {
            case 1: {
                // recordHandler != null
                boolean recordHandlerJavaLangObjectNull = (recordHandler) != (null);
                if (recordHandlerJavaLangObjectNull) {

                    recordHandler.onItemChildClick(view, recordInfo);
                }
                break;
            }
            case 2: {
                // recordHandler != null
                boolean recordHandlerJavaLangObjectNull = (recordHandler) != (null);
                if (recordHandlerJavaLangObjectNull) {

                    recordHandler.onItemChildClick(view, recordInfo);
                }
                break;
            }
            case 3: {
                // recordHandler != null
                boolean recordHandlerJavaLangObjectNull = (recordHandler) != (null);
                if (recordHandlerJavaLangObjectNull) {

                    recordHandler.onItemChildClick(view, recordInfo);
                }
                break;
            }
            case 4: {
                // recordHandler != null
                boolean recordHandlerJavaLangObjectNull = (recordHandler) != (null);
                if (recordHandlerJavaLangObjectNull) {

                    recordHandler.onItemChildClick(view, recordInfo);
                }
                break;
            }
        }
    }

    /**
     * Bit 11 is outside 0x17ff, so the rebind this requests writes nothing; onItemClick reads the
     * new handler on the next click.
     */
    public void setRecordHandler(AllRecordListFragment.RecordClickHandler RecordHandler) {
        this.mRecordHandler = RecordHandler;
        synchronized(this) {
                mDirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    /* flag mapping
        flag 0 (0x1L): recordInfo.play_show
        flag 1 (0x2L): recordInfo.gone
        flag 2 (0x4L): recordInfo.play_progress
        flag 3 (0x8L): recordInfo.is_playing
        flag 4 (0x10L): recordInfo.download_progress
        flag 5 (0x20L): recordInfo.edit_status
        flag 6 (0x40L): recordInfo.display_nameObserver
        flag 7 (0x80L): recordInfo.download_status
        flag 8 (0x100L): recordInfo.file_size
        flag 9 (0x200L): recordInfo.checked
        flag 10 (0x400L): recordInfo
        flag 11 (0x800L): recordHandler
        flag 12 (0x1000L): null
    flag mapping end*/
}
