/*
 * Holds the FAVORITES-tab views as public final fields and the handler as a protected variable;
 * FragmentFavoriteRecordListBinding does the actual binding. The subclass finds each view once and
 * passes it to the constructor, which only stores it. After that, only mHandler changes. It is
 * written by setHandler and read when a button is clicked, so a new handler takes effect on the
 * next click without any view being rebound.
 */
package com.prinono.callfree.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.record.fragment.RecordListFragment;

/**
 * Views of fragment_favorite_record_list (the FAVORITES tab) and its handler variable;
 * FragmentFavoriteRecordListBinding does the binding.
 */
public abstract class FavoriteRecordListBinding extends ViewDataBinding {
    @NonNull
    public final Button deleteButton;
    @NonNull
    public final LinearLayout editLayout;
    @NonNull
    public final Button emptyButton;
    @NonNull
    public final LinearLayout emptyLayout;
    @NonNull
    public final RecyclerView recordList;
    @NonNull
    public final LinearLayout tipLayout;
    @NonNull
    public final TextView tipText;
    @NonNull
    public final ImageView tipClose;

    /**
     * Stays null until setHandler runs. While it is null, FragmentFavoriteRecordListBinding drops
     * clicks on empty_btn and delete_btn.
     */
    @Nullable
    protected RecordListFragment.ItemClickListener mHandler;

    /**
     * In FragmentFavoriteRecordListBinding, editLayout comes from record_edit_bar, emptyLayout
     * from record_empty_layout and recordList from record_list. localFieldCount is always 0 there.
     */
    protected FavoriteRecordListBinding(Object bindingComponent, View root, int localFieldCount,
            Button deleteButton, LinearLayout editLayout, Button emptyButton, LinearLayout emptyLayout,
            RecyclerView recordList, LinearLayout tipLayout, TextView tipText, ImageView tipClose) {
        super(bindingComponent, root, localFieldCount);
        this.deleteButton = deleteButton;
        this.editLayout = editLayout;
        this.emptyButton = emptyButton;
        this.emptyLayout = emptyLayout;
        this.recordList = recordList;
        this.tipLayout = tipLayout;
        this.tipText = tipText;
        this.tipClose = tipClose;
    }

    /**
     * Clicks on empty_btn and delete_btn go to its onBottomButtonClick.
     */
    public abstract void setHandler(@Nullable RecordListFragment.ItemClickListener handler);
}
