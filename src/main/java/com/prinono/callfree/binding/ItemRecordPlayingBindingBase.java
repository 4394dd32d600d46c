/*
 * Holds the typed view references for a record row layout that adds a favourite checkbox and a
 * duration text to the views found in ItemRecordBindingBase. It binds a RecordInfo together with
 * an AllRecordListFragment.RecordClickHandler rather than a RecordItemClickListener. Being
 * abstract, it relies on a subclass to locate the views and pass them to the protected constructor
 * in parameter order. Each view field is final and marked non-null, so it is assigned once there.
 */
package com.prinono.callfree.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.record.fragment.AllRecordListFragment;

public abstract class ItemRecordPlayingBindingBase extends ViewDataBinding {
  @NonNull
  public final CheckBox selectCheck;

  /**
   * Unlike selectCheck, which is typed as a plain CheckBox here, the favourite box is an
   * AppCompatCheckBox.
   */
  @NonNull
  public final AppCompatCheckBox favouriteCheck;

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

  @NonNull
  public final TextView durationText;

  /**
   * Left for a subclass to set and read; the same RecordInfo model type drives the other record
   * row binding.
   */
  protected RecordInfo mRecordInfo;

  /**
   * Click handler supplied by the fragment that owns the list, stored for a subclass to read.
   */
  protected AllRecordListFragment.RecordClickHandler mClickHandler;

  protected ItemRecordPlayingBindingBase(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox selectCheck, AppCompatCheckBox favouriteCheck,
      ImageView playButtonIcon, ImageView statusIcon, ImageView playIcon,
      LinearLayout playerContainer, ProgressBar downloadProgress, AppCompatSeekBar playSeekBar,
      LinearLayout timeTvContainer, TextView tvCurrentTime, TextView currentTimeText,
      TextView editButton, TextView totalTimeText, ImageView shareButton, TextView tvEditBtn,
      TextView statusText, TextView deleteButton, TextView fileSizeText, TextView durationText,
      TextView extraLabel) {
    // _localFieldCount is how many observable registration slots ViewDataBinding allocates for the
    // subclass's watched fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.selectCheck = selectCheck;
    this.favouriteCheck = favouriteCheck;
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
    this.durationText = durationText;
  }
}
