/*
 * Declares the typed view references for one record row and the two variables its layout binds: a
 * RecordInfo and a RecordListActivity.RecordItemClickListener. The subclass ItemRecordBindingImpl
 * finds the views and passes them to the protected constructor in a fixed order. It then reads
 * mRecordInfo and mListener when it rebinds the row or handles a click. Each view field is final
 * and marked non-null, so it is set once here and never reassigned.
 */
package com.prinono.callfree.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.record.RecordListActivity;

public abstract class ItemRecordBindingBase extends ViewDataBinding {
  @NonNull
  public final AppCompatCheckBox selectCheck;

  @NonNull
  public final ImageView playButtonIcon;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final ImageView playIcon;

  @NonNull
  public final LinearLayout playerContainer;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final AppCompatSeekBar playSeekBar;

  @NonNull
  public final TextView currentTimeText;

  @NonNull
  public final TextView editButton;

  @NonNull
  public final TextView totalTimeText;

  @NonNull
  public final ImageView shareButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView deleteButton;

  @NonNull
  public final TextView fileSizeText;

  /**
   * Written by ItemRecordBindingImpl.setRecordInfo and may be null, in which case every bound view
   * gets its default value and click callbacks receive null for the record.
   */
  protected RecordInfo mRecordInfo;

  /**
   * Written by setListener and read only when a button is clicked, not while rebinding, so a null
   * value makes the row's buttons do nothing.
   */
  protected RecordListActivity.RecordItemClickListener mListener;

  protected ItemRecordBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatCheckBox selectCheck, ImageView playButtonIcon, ImageView statusIcon,
      ImageView playIcon, LinearLayout playerContainer, ProgressBar downloadProgress,
      AppCompatSeekBar playSeekBar, LinearLayout timeTvContainer, TextView tvCurrentTime,
      TextView currentTimeText, TextView editButton, TextView totalTimeText, ImageView shareButton,
      TextView tvEditBtn, TextView statusText, TextView deleteButton, TextView fileSizeText,
      TextView tvTotalTime) {
    // _localFieldCount is how many observable registration slots ViewDataBinding allocates;
    // ItemRecordBindingImpl passes 10, one per RecordInfo observable it watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.selectCheck = selectCheck;
    this.playButtonIcon = playButtonIcon;
    this.statusIcon = statusIcon;
    this.playIcon = playIcon;
    this.playerContainer = playerContainer;
    this.downloadProgress = downloadProgress;
    this.playSeekBar = playSeekBar;
    this.currentTimeText = currentTimeText;
    this.editButton = editButton;
    this.totalTimeText = totalTimeText;
    this.shareButton = shareButton;
    this.statusText = statusText;
    this.deleteButton = deleteButton;
    this.fileSizeText = fileSizeText;
  }
}
