/*
 * Abstract data-binding holder for one record list row: it keeps sixteen of the row's views as
 * public final fields and two protected variables, the record model and its click handler, for a
 * subclass to fill. The constructor receives twenty views and the observable slot count, passes
 * the slot count to ViewDataBinding and stores only the sixteen views that have fields.
 */
package com.prinono.callfree.binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.databinding.ViewDataBinding;

import com.prinono.callfree.modules.entity.RecordInfo;
import com.prinono.callfree.modules.record.fragment.RecordListFragment;

public abstract class RecordItemBinding extends ViewDataBinding {

    // views
    public final CheckBox selectCheckBox;
    public final AppCompatCheckBox checkBox;
    public final ImageView typeIcon;
    public final ImageView directionIcon;
    public final ImageView playIcon;
    public final LinearLayout playContainer;
    public final ProgressBar progressBar;
    public final AppCompatSeekBar seekBar;
    public final TextView downloadLabel;
    public final TextView deleteButton;
    public final TextView statusIndicator;
    public final ImageView moreButton;
    public final TextView statusText;
    public final TextView sizeLabel;
    public final TextView nameText;
    public final TextView fileSizeText;
    // variables
    protected RecordInfo mRecordInfo;
    /**
     * Neither variable is assigned in this class; subclass setters assign them, and the model is
     * read by subclass bindings while they write the views.
     */
    protected RecordListFragment.ItemClickListener mRecordHandler;

    /**
     * The views extraLayout, extraLabel, extraText and extraTextView are accepted but not kept.
     */
    protected RecordItemBinding(Object bindingComponent, View root
            , int localFieldCount, CheckBox selectCheckBox, AppCompatCheckBox checkBox
            , ImageView typeIcon, ImageView directionIcon
            , ImageView playIcon, LinearLayout playContainer, ProgressBar progressBar
            , AppCompatSeekBar seekBar, LinearLayout extraLayout, TextView extraLabel
            , TextView downloadLabel,
            TextView deleteButton, TextView statusIndicator, ImageView moreButton
            , TextView extraText, TextView statusText, TextView sizeLabel
            , TextView nameText, TextView fileSizeText, TextView extraTextView) {
        // localFieldCount is the number of observable slots a subclass may register;
        // RecordItemBindingImpl passes ten.
        super(bindingComponent, root, localFieldCount);
        // Each view is assigned once here into a final field, so the field names the same view for
        // the binding's whole life.
        this.selectCheckBox = selectCheckBox;
        this.checkBox = checkBox;
        this.typeIcon = typeIcon;
        this.directionIcon = directionIcon;
        this.playIcon = playIcon;
        this.playContainer = playContainer;
        this.progressBar = progressBar;
        this.seekBar = seekBar;
        this.downloadLabel = downloadLabel;
        this.deleteButton = deleteButton;
        this.statusIndicator = statusIndicator;
        this.moreButton = moreButton;
        this.statusText = statusText;
        this.sizeLabel = sizeLabel;
        this.nameText = nameText;
        this.fileSizeText = fileSizeText;
    }

}
