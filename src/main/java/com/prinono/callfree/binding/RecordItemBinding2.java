/*
 * Keeps one list row's views in step with a RecordInfo through a bitmask of dirty flags. Each of
 * the record's ten observable fields, the record itself, the click handler and a full invalidation
 * owns one low bit. Change callbacks and setters set bits under the object lock and request a
 * rebind; executeBindings later takes and clears the mask and recomputes only the views whose bits
 * are set. Reading a field also registers it in a numbered slot, and that slot number is the
 * localFieldId that onFieldChange later receives. The constructor must end with invalidateAll so
 * the first bind fills every view and attaches the click and checkbox listeners.
 */
package com.prinono.callfree.binding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableDouble;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.Converters;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.SeekBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.record.fragment.RecordListFragment;
import com.prinono.callfree.ui.listener.IndexClickListener;
import com.textfun.text.free.call.R;

/**
 * Binds one RecordInfo row: reads its observable fields into the views, writes checkbox toggles
 * back to the record, and forwards four button clicks to mRecordHandler.
 */
public class RecordItemBinding2 extends RecordItemBinding implements IndexClickListener.ClickCallback {

    /**
     * No included sub-layouts, so mapBindings has no nested bindings to build.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps ids of views that have no binding expression to their slot in the bindings array; the
     * views with expressions are found by their layout tags instead.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 18 to 21 follow the tagged views in slots 0 to 17, which is why mapBindings is
        // asked for 22 slots.
        sViewsWithIds.put(R.id.time_tv_container, 18);
        sViewsWithIds.put(R.id.tv_current_time, 19);
        sViewsWithIds.put(R.id.tv_total_time, 20);
        sViewsWithIds.put(R.id.tv_edit_btn, 21);
    }

    // views
    @NonNull
    private final LinearLayout rootLayout;
    /**
     * Its background colour follows play_show (gray when shown, white otherwise).
     */
    @NonNull
    private final RelativeLayout playerBar;
    // listeners
    @Nullable
    private final View.OnClickListener mainClickListener;
    /**
     * Each IndexClickListener passes its fixed index to onItemClick as position; the constructor
     * fixes the indices and executeBindings attaches each listener to its view.
     */
    @Nullable
    private final View.OnClickListener editClickListener;
    @Nullable
    private final View.OnClickListener shareClickListener;
    @Nullable
    private final View.OnClickListener moreClickListener;
    /**
     * Inverse half of the checkbox binding: a user toggle is copied into recordInfo.checked. That
     * in turn fires slot 9 and marks 0x200, so the next bind writes the same value back to the
     * box.
     */
    private InverseBindingListener checkedCallback = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of checkBox.isChecked()
            boolean newCheck = checkBox.isChecked();
            // Set value on model
            RecordInfo recordInfo = mRecordInfo;
            // With no record, or a record whose checked field is null, the toggle stays only in
            // the view and no model keeps it.
            boolean dirtyRegistryChecked = false;
            if (recordInfo != null) {
                dirtyRegistryChecked = true;
            }
            if (dirtyRegistryChecked) {
                ObservableBoolean model = recordInfo.checked;
                if (model != null) {
                    // Pass to property
                    model.set(newCheck);
                }
            }
        }
    };
    /**
     * Starts with every bit set so the binding reports pending work before the constructor
     * finishes; invalidateAll then replaces this with 0x1000.
     */
    private long dirtyFlags = -1L;

    public RecordItemBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and fills a 22-slot array from the layout tags and
        // sViewsWithIds; the private constructor unpacks that array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }

    private RecordItemBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 10 is the number of observable slots, matching the ids 0 to 9 used by updateRegistration
        // and onFieldChange.
        super(bindingComponent, root, 10
                , (CheckBox) bindings[12]
                , (AppCompatCheckBox) bindings[3]
                , (ImageView) bindings[4]
                , (ImageView) bindings[6]
                , (ImageView) bindings[16]
                , (LinearLayout) bindings[13]
                , (ProgressBar) bindings[10]
                , (AppCompatSeekBar) bindings[14]
                , (LinearLayout) bindings[18]
                , (TextView) bindings[19]
                , (TextView) bindings[1]
                , (TextView) bindings[15]
                , (TextView) bindings[7]
                , (ImageView) bindings[11]
                , (TextView) bindings[21]
                , (TextView) bindings[5]
                , (TextView) bindings[9]
                , (TextView) bindings[17]
                , (TextView) bindings[8]
                , (TextView) bindings[20]
        );
        // The layout tags were only needed to locate the views during mapBindings, so they are
        // cleared here.
        this.selectCheckBox.setTag(null);
        this.checkBox.setTag(null);
        this.typeIcon.setTag(null);
        this.directionIcon.setTag(null);
        this.playIcon.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.playerBar = (RelativeLayout) bindings[2];
        this.playerBar.setTag(null);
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
        // Stores this binding on the root view so it can be found again from that view.
        setRootTag(root);
        // listeners
        mainClickListener = new IndexClickListener(this, 2);
        // Indices as wired: 2 on selectCheckBox, 1 on moreButton, 4 on nameText, 3 on
        // deleteButton. They must exist before invalidateAll, whose first bind attaches them.
        editClickListener = new IndexClickListener(this, 1);
        shareClickListener = new IndexClickListener(this, 4);
        moreClickListener = new IndexClickListener(this, 3);
        // Runs last, after all views and listeners are set up, because it schedules the first
        // executeBindings.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Any nonzero bit means a view still needs updating; the lock pairs with the writers that
        // OR bits in.
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment, not OR, drops other bits safely: every mask tested in
            // executeBindings includes 0x1000, so this bit alone makes every block run.
            dirtyFlags = 4096;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration, so slot N maps to dirty bit 1 << N
        // (slot 6, display_nameObserver, maps to 0x40).
        switch (localFieldId) {
            case 0:
                return onChangePlayShow((ObservableBoolean) object, fieldId);
            case 1:
                return onChangeGone((ObservableBoolean) object, fieldId);
            case 2:
                return onChangePlayProgress((ObservableInt) object, fieldId);
            case 3:
                return onChangeIsPlaying((ObservableBoolean) object, fieldId);
            case 4:
                return onChangeDownloadProgress((ObservableInt) object, fieldId);
            case 5:
                return onChangeEditStatus((ObservableBoolean) object, fieldId);
            case 6:
                return onChangeDisplayName((ObservableField<String>) object, fieldId);
            case 7:
                return onChangeDownloadStatus((ObservableInt) object, fieldId);
            case 8:
                return onChangeFileSize((ObservableDouble) object, fieldId);
            case 9:
                return onChangeRecordChecked((ObservableBoolean) object, fieldId);
        }
        // An unknown slot returns false, which requests no rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Ids 1 and 2 are the two layout variables; any other id returns false so the caller knows
        // it was not taken.
        if (1 == variableId) {
            setRecordInfo((RecordInfo) variable);
        } else if (2 == variableId) {
            setListener((RecordListFragment.ItemClickListener) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * fieldId 0 means the whole value changed, which is what set() on the observable primitives
     * and ObservableField reports. Other ids are ignored and return false, so no rebind follows.
     * The other nine methods follow the same pattern with their own bit.
     */
    private boolean onChangePlayShow(ObservableBoolean recordInfoPlayShow, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeGone(ObservableBoolean recordInfoGone, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangePlayProgress(ObservableInt recordInfoPlayProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIsPlaying(ObservableBoolean recordInfoIsPlaying, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDownloadProgress(ObservableInt recordInfoDownloadProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeEditStatus(ObservableBoolean recordInfoEditStatus, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDisplayName(ObservableField<String> recordInfoDisplayName, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeDownloadStatus(ObservableInt recordInfoDownloadStatus, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFileSize(ObservableDouble recordInfoFileSize, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeRecordChecked(ObservableBoolean recordInfoChecked, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    public void setRecordInfo(@Nullable RecordInfo RecordInfo) {
        this.mRecordInfo = RecordInfo;
        synchronized (this) {
            // 0x400 is in every field mask, so a new record makes the next bind re-read all ten
            // fields and move each registration to the new record's observables.
            dirtyFlags |= 0x400L;
        }
        // Notifies observers of variable 1 before the rebind is queued.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setListener(@Nullable RecordListFragment.ItemClickListener listener) {
        this.mRecordHandler = listener;
        synchronized (this) {
            dirtyFlags |= 0x800L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the field under the lock, so a change that arrives during this method
        // sets fresh bits and triggers another pass rather than being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // With a null record every read below keeps its default. For example, play_show false
        // gives a white bar and a GONE playContainer, receive 0 gives ic_record_from, seekBar max
        // is 0, download status 0 shows the downloading type icon and hides directionIcon, and the
        // file size text becomes 0.0 followed by the kb string.
        RecordInfo recordInfo = mRecordInfo;
        int progressPlayProgress = 0;
        int progressDownloadProgress = 0;
        boolean recordInfoChecked = false;
        String statusTextAndroidStringDownloading = null;
        int progressBarAndroidVisibilityConvertIntToViewVISIBLEViewGONE = 0;
        int playContainerAndroidVisibilityConvertIntToViewVISIBLEViewGONE = 0;
        boolean recordInfoPlayShow = false;
        int playerBarAndroidColorPlayerGrayAndroidColorWhite = 0;
        int rootLayoutAndroidVisibilityConvertIntToViewGONEViewVISIBLE = 0;
        boolean recordInfoGone = false;
        boolean recordInfoIsPlaying = false;
        boolean recordInfoEditStatus = false;
        int checkBoxAndroidVisibilityConvertIntToViewVISIBLEViewGONE = 0;
        int recordInfoDownloadStatus = 0;
        boolean downloadStatusDownloaded = false;
        boolean downloadStatusDownloading = false;
        int directionIconAndroidVisibilityConvertIntToViewVISIBLEViewGONE = 0;
        int downloadLabelAndroidVisibilityConvertIntToViewGONEViewVISIBLE = 0;
        int sizeLabelVisibility = 0;
        int seekBarMax = 0;
        String fileSizeTextFileSizeRString = null;
        Drawable typeIconViewUDownloadStatusInt3ViewRIcRecordMineDownloadedViewRIcRecordMineDownloading = null;
        Drawable playIconViewURecordIsPlayingViewRIcPlayBlackViewRIcStopBlack = null;
        Drawable directionIconViewURRecordReceiveRIcRecordToViewRIcRecordFrom = null;

        // 0x17ff covers the ten field bits, the record bit and the full-invalidation bit, but not
        // the listener bit 0x800, so a listener change alone reads nothing.
        if ((dirtyFlags & 0x17ffL) != 0) {

            if ((dirtyFlags & 0x1401L) != 0) {
                ObservableBoolean playShow = null;
                if (recordInfo != null) {
                    // read recordInfo.play_show
                    playShow = recordInfo.play_show;
                }
                // Swaps the observer in slot 0 from the previous record's field to this one;
                // passing null clears the slot, so a null record stops all watching.
                updateRegistration(0, playShow);
                if (playShow != null) {
                    recordInfoPlayShow = playShow.get();
                }
                // These high bits only record which branch was taken; of all of them, only
                // 0x800000000 is tested later, to gate the display-name read.
                if (recordInfoPlayShow) {
                    dirtyFlags |= 0x0000000010000000L | 0x0000000100000000L;
                } else {
                    dirtyFlags |= 0x0000000008000000L | 0x0000000080000000L;
                }
                // read recordInfo.play_show ? 0 : 8
                playContainerAndroidVisibilityConvertIntToViewVISIBLEViewGONE = recordInfoPlayShow ? 0 : 8;
                // read recordInfo.play_show ? @color/player_gray : @color/white
                playerBarAndroidColorPlayerGrayAndroidColorWhite = getColorFromResource(playerBar,
                        recordInfoPlayShow ? R.color.player_gray : R.color.white);
            }

            if ((dirtyFlags & 0x1402L) != 0) {
                ObservableBoolean gone = null;
                if (recordInfo != null) {
                    // read recordInfo.gone
                    gone = recordInfo.gone;
                }
                updateRegistration(1, gone);
                if (gone != null) {
                    recordInfoGone = gone.get();
                }
                if (recordInfoGone) {
                    dirtyFlags |= 0x0000000040000000L;
                } else {
                    dirtyFlags |= 0x0000000020000000L;
                }
                // A gone record hides the whole row, not just its content.
                rootLayoutAndroidVisibilityConvertIntToViewGONEViewVISIBLE = recordInfoGone ? View.GONE : View.VISIBLE;
            }

            // receive and RecordingDuration are plain fields with no registration, so they refresh
            // only when a record is set or on full invalidation, not when the fields alone change.
            if ((dirtyFlags & 0x1400L) != 0) {
                // read recordInfo.receive
                long recordInfoRecordingDuration = 0L;
                int recordInfoReceive = 0;
                if (recordInfo != null) {
                    recordInfoReceive = recordInfo.receive;
                    recordInfoRecordingDuration = recordInfo.RecordingDuration;
                }
                // Only receive == 1 selects ic_record_to; any other value, including 0 from a null
                // record, selects ic_record_from.
                boolean recordInfoReceived = recordInfoReceive == 1;
                if (recordInfoReceived) {
                    dirtyFlags |= 0x0000000000040000L;
                } else {
                    dirtyFlags |= 0x0000000000020000L;
                }
                directionIconViewURRecordReceiveRIcRecordToViewRIcRecordFrom = recordInfoReceived ? AppCompatResources.getDrawable(directionIcon.getContext(), R.drawable.ic_record_to) : AppCompatResources.getDrawable(directionIcon.getContext(), R.drawable.ic_record_from);
                // The long duration is narrowed to int, so values beyond Integer.MAX_VALUE wrap
                // around.
                seekBarMax = (int) recordInfoRecordingDuration;
            }

            if ((dirtyFlags & 0x1404L) != 0) {
                ObservableInt playProgress = null;
                if (recordInfo != null) {
                    // read recordInfo.play_progress
                    playProgress = recordInfo.play_progress;
                }
                updateRegistration(2, playProgress);
                if (playProgress != null) {
                    progressPlayProgress = playProgress.get();
                }
            }

            if ((dirtyFlags & 0x1408L) != 0) {
                ObservableBoolean isPlaying = null;
                if (recordInfo != null) {
                    // read recordInfo.is_playing
                    isPlaying = recordInfo.is_playing;
                }
                updateRegistration(3, isPlaying);
                if (isPlaying != null) {
                    recordInfoIsPlaying = isPlaying.get();
                }
                if (recordInfoIsPlaying) {
                    dirtyFlags |= 0x0000000000004000L;
                } else {
                    dirtyFlags |= 0x0000000000002000L;
                }
                // true selects ic_play_black_record and false selects ic_stop_black_record.
                playIconViewURecordIsPlayingViewRIcPlayBlackViewRIcStopBlack = recordInfoIsPlaying ? AppCompatResources.getDrawable(playIcon.getContext(), R.drawable.ic_play_black_record) : AppCompatResources.getDrawable(playIcon.getContext(), R.drawable.ic_stop_black_record);
            }

            if ((dirtyFlags & 0x1410L) != 0) {
                ObservableInt downloadProgress = null;
                if (recordInfo != null) {
                    // read recordInfo.download_progress
                    downloadProgress = recordInfo.download_progress;
                }
                updateRegistration(4, downloadProgress);
                if (downloadProgress != null) {
                    progressDownloadProgress = downloadProgress.get();
                }
            }

            if ((dirtyFlags & 0x1420L) != 0) {
                ObservableBoolean editStatus = null;
                if (recordInfo != null) {
                    // read recordInfo.edit_status
                    editStatus = recordInfo.edit_status;
                }
                updateRegistration(5, editStatus);
                if (editStatus != null) {
                    recordInfoEditStatus = editStatus.get();
                }
                if (recordInfoEditStatus) {
                    dirtyFlags |= 0x0000000400000000L;
                } else {
                    dirtyFlags |= 0x0000000200000000L;
                }
                checkBoxAndroidVisibilityConvertIntToViewVISIBLEViewGONE = recordInfoEditStatus ? 0 : 8;
            }

            // 0x14c0 also fires on a display-name change, because statusText depends on both the
            // name and the download status. The status is therefore re-read here even when only
            // the name changed.
            if ((dirtyFlags & 0x14c0L) != 0) {
                ObservableInt downloadStatus = null;
                if (recordInfo != null) {
                    // read recordInfo.download_status
                    downloadStatus = recordInfo.download_status;
                }
                updateRegistration(7, downloadStatus);
                if (downloadStatus != null) {
                    recordInfoDownloadStatus = downloadStatus.get();
                }

                if ((dirtyFlags & 0x1480L) != 0) {
                    // Status 3 picks the downloaded type icon and shows directionIcon and
                    // moreButton; every other status hides both.
                    downloadStatusDownloaded = recordInfoDownloadStatus == 3;
                    if (downloadStatusDownloaded) {
                        dirtyFlags |= 0x0000000000010000L | 0x0000000000100000L | 0x0000004000000000L;
                    } else {
                        dirtyFlags |= 0x0000000000008000L | 0x0000000000080000L | 0x0000002000000000L;
                    }
                    directionIconAndroidVisibilityConvertIntToViewVISIBLEViewGONE = downloadStatusDownloaded ? 0 : 8;
                    typeIconViewUDownloadStatusInt3ViewRIcRecordMineDownloadedViewRIcRecordMineDownloading = AppCompatResources.getDrawable(typeIcon.getContext(),
                            downloadStatusDownloaded ? R.drawable.ic_record_mine_downloaded : R.drawable.ic_record_mine_downloading);
                }

                // Computed on every pass through this block, because the status-text choice below
                // needs it even when only the name changed.
                downloadStatusDownloading = recordInfoDownloadStatus == 2;
                if ((dirtyFlags & 0x1480L) != 0) {
                    if (downloadStatusDownloading) {
                        dirtyFlags |= 0x0000000000400000L | 0x0000000004000000L;
                    } else {
                        dirtyFlags |= 0x0000000000200000L | 0x0000000002000000L;
                    }
                }
                // the display name is only read while no download is running
                if ((dirtyFlags & 0x14c0L) != 0) {
                    if (downloadStatusDownloading) {
                        dirtyFlags |= 0x0000001000000000L;
                    } else {
                        dirtyFlags |= 0x0000000800000000L;
                    }
                }
                if ((dirtyFlags & 0x1480L) != 0) {
                    // progressBar and downloadLabel are complementary: status 2 shows only the
                    // bar, and any other status shows only the label.
                    progressBarAndroidVisibilityConvertIntToViewVISIBLEViewGONE = downloadStatusDownloading ? 0 : 8;
                    downloadLabelAndroidVisibilityConvertIntToViewGONEViewVISIBLE = downloadStatusDownloading ? 8 : 0;
                }
            }

            if ((dirtyFlags & 0x1500L) != 0) {
                ObservableDouble fileSize = null;
                if (recordInfo != null) {
                    // read recordInfo.file_size
                    fileSize = recordInfo.file_size;
                }
                updateRegistration(8, fileSize);
                double recordInfoFileSize = 0.0;
                if (fileSize != null) {
                    recordInfoFileSize = fileSize.get();
                }
                // Double concatenation, so a size of 12.5 gives "12.5" and 0 gives "0.0", each
                // followed by the R.string.kb text.
                fileSizeTextFileSizeRString = recordInfoFileSize + fileSizeText.getResources().getString(R.string.kb);
            }

            if ((dirtyFlags & 0x1600L) != 0) {
                ObservableBoolean checked = null;
                if (recordInfo != null) {
                    // read recordInfo.checked
                    checked = recordInfo.checked;
                }
                updateRegistration(9, checked);
                if (checked != null) {
                    recordInfoChecked = checked.get();
                }
            }
        }

        if ((dirtyFlags & 0x1480L) != 0) {
            // downloadStatusDownloaded is only assigned inside a 0x1480 block, and this check uses
            // the same mask, so both flags here are fresh.
            boolean downloadStatusDownloadedOrDownloading = downloadStatusDownloaded || downloadStatusDownloading;
            if (downloadStatusDownloadedOrDownloading) {
                dirtyFlags |= 0x0000000001000000L;
            } else {
                dirtyFlags |= 0x0000000000800000L;
            }
            // For status 2 or 3 sizeLabel keeps its space but is not drawn. Other statuses show
            // it.
            sizeLabelVisibility = downloadStatusDownloadedOrDownloading ? View.INVISIBLE : View.VISIBLE;
        }

        // Bit 0x800000000 is set above only when the status is not 2. When status is 2 the name is
        // neither read nor re-registered, so a name change during a download is not observed
        // through this path.
        if ((dirtyFlags & 0x0000000800000000L) != 0) {
            ObservableField<String> displayName = null;
            if (recordInfo != null) {
                // read recordInfo.display_nameObserver
                displayName = recordInfo.display_nameObserver;
            }
            updateRegistration(6, displayName);
            if (displayName != null) {
                statusTextAndroidStringDownloading = displayName.get();
            }
        }
        // Status 2 replaces the display name with R.string.downloading. The null in the else
        // branch is never applied, because setText below runs under the same mask.
        if ((dirtyFlags & 0x14c0L) != 0) {
            if (downloadStatusDownloading) {
                statusTextAndroidStringDownloading = statusText.getResources().getString(R.string.downloading);
            }
        } else {
            statusTextAndroidStringDownloading = null;
        }

        // Click wiring runs only on a full invalidation, which the constructor triggers.
        // setListener's 0x800 needs no rewiring, because onItemClick reads mRecordHandler at click
        // time.
        if ((dirtyFlags & 0x1000L) != 0) {

            selectCheckBox.setOnClickListener(mainClickListener);
            // Attaches checkedCallback as the change listener, with no extra user listener, so
            // toggles flow back into the model.
            CompoundButtonBindingAdapter.setListeners(checkBox, null, checkedCallback);
            deleteButton.setOnClickListener(moreClickListener);
            moreButton.setOnClickListener(editClickListener);
            nameText.setOnClickListener(shareClickListener);
        }
        if ((dirtyFlags & 0x1600L) != 0) {

            // Written after the listener above so that, on the first bind, the listener is already
            // in place.
            CompoundButtonBindingAdapter.setChecked(checkBox, recordInfoChecked);
        }
        if ((dirtyFlags & 0x1420L) != 0) {

            this.checkBox.setVisibility(checkBoxAndroidVisibilityConvertIntToViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1480L) != 0) {

            // One computed visibility drives several views: directionIcon and moreButton share one
            // value, and downloadLabel, statusIndicator and fileSizeText share another.
            ImageViewBindingAdapter.setImageDrawable(typeIcon, typeIconViewUDownloadStatusInt3ViewRIcRecordMineDownloadedViewRIcRecordMineDownloading);
            this.directionIcon.setVisibility(directionIconAndroidVisibilityConvertIntToViewVISIBLEViewGONE);
            this.progressBar.setVisibility(progressBarAndroidVisibilityConvertIntToViewVISIBLEViewGONE);
            this.downloadLabel.setVisibility(downloadLabelAndroidVisibilityConvertIntToViewGONEViewVISIBLE);
            this.statusIndicator.setVisibility(downloadLabelAndroidVisibilityConvertIntToViewGONEViewVISIBLE);
            this.moreButton.setVisibility(directionIconAndroidVisibilityConvertIntToViewVISIBLEViewGONE);
            this.sizeLabel.setVisibility(sizeLabelVisibility);
            fileSizeText.setVisibility(downloadLabelAndroidVisibilityConvertIntToViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1400L) != 0) {

            ImageViewBindingAdapter.setImageDrawable(directionIcon, directionIconViewURRecordReceiveRIcRecordToViewRIcRecordFrom);
            // Max is applied before the play progress further down, so SeekBar clamps the progress
            // against the new duration rather than the old one.
            seekBar.setMax(seekBarMax);
        }
        if ((dirtyFlags & 0x1408L) != 0) {

            ImageViewBindingAdapter.setImageDrawable(this.playIcon, playIconViewURecordIsPlayingViewRIcPlayBlackViewRIcStopBlack);
        }
        if ((dirtyFlags & 0x1402L) != 0) {

            this.rootLayout.setVisibility(rootLayoutAndroidVisibilityConvertIntToViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1401L) != 0) {

            // The resolved colour int is wrapped in a ColorDrawable to serve as the background.
            ViewBindingAdapter.setBackground(playerBar, Converters.convertColorToDrawable(playerBarAndroidColorPlayerGrayAndroidColorWhite));
            this.playContainer.setVisibility(playContainerAndroidVisibilityConvertIntToViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1410L) != 0) {

            progressBar.setProgress(progressDownloadProgress);
        }
        if ((dirtyFlags & 0x1404L) != 0) {

            SeekBarBindingAdapter.setProgress(seekBar, progressPlayProgress);
        }
        if ((dirtyFlags & 0x14c0L) != 0) {

            TextViewBindingAdapter.setText(statusText, statusTextAndroidStringDownloading);
        }
        if ((dirtyFlags & 0x1500L) != 0) {

            TextViewBindingAdapter.setText(fileSizeText, fileSizeTextFileSizeRString);
        }
    }

    @Override
    public final void onItemClick(int position, View view) {
        // All four indices run the same code. The handler tells the buttons apart only by the view
        // argument, and the record it receives may be null.
        switch (position) {
            case 1: {
                RecordListFragment.ItemClickListener mRecordInfoListener = mRecordHandler;
                RecordInfo recordInfo = mRecordInfo;
                boolean validate = false;
                // Without a handler the click does nothing. mRecordHandler is read at click time,
                // so a handler set later takes effect without rebinding.
                if (mRecordInfoListener != null) {
                    validate = true;
                }
                if (validate) {
                    mRecordInfoListener.onItemButtonClick(view, recordInfo);
                }
                break;
            }
            case 2: {
                RecordListFragment.ItemClickListener mRecordInfoListener = mRecordHandler;
                RecordInfo recordInfo = mRecordInfo;
                boolean validate = false;
                if (mRecordInfoListener != null) {
                    validate = true;
                }
                if (validate) {
                    mRecordInfoListener.onItemButtonClick(view, recordInfo);
                }
                break;
            }
            case 3: {
                RecordListFragment.ItemClickListener mRecordInfoListener = mRecordHandler;
                RecordInfo recordInfo = mRecordInfo;
                boolean validate = false;
                if (mRecordInfoListener != null) {
                    validate = true;
                }
                if (validate) {
                    mRecordInfoListener.onItemButtonClick(view, recordInfo);
                }
                break;
            }
            case 4: {
                RecordListFragment.ItemClickListener mRecordInfoListener = mRecordHandler;
                RecordInfo recordInfo = mRecordInfo;
                boolean validate = false;
                if (mRecordInfoListener != null) {
                    validate = true;
                }
                if (validate) {
                    mRecordInfoListener.onItemButtonClick(view, recordInfo);
                }
                break;
            }
        }
    }
}
