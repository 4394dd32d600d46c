/*
 * Holds the recordings-screen views as public final fields, plus one click listener variable.
 * RecordActivityBinding2 finds the views and passes them to the constructor, which only stores
 * them. setClickListener is the only thing that changes state after that. The subclass reads
 * mClickListener at click time.
 */
package com.prinono.callfree.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.record.RecordListActivity;

/**
 * Views of record_activity (the single-list recordings screen) and its click listener variable;
 * RecordActivityBinding2 does the binding.
 */
public abstract class RecordActivityBinding extends ViewDataBinding {
    @NonNull
    public final Button deleteButton;
    @NonNull
    public final LinearLayout deleteLayout;
    @NonNull
    public final Button emptyButton;
    @NonNull
    public final LinearLayout emptyView;
    @NonNull
    public final RecyclerView recordList;

    /**
     * Null until setClickListener runs. While it is null, RecordActivityBinding2 ignores button
     * clicks.
     */
    @Nullable
    protected RecordListActivity.RecordItemClickListener mClickListener;

    /**
     * In RecordActivityBinding2, deleteLayout is record_edit_bar and emptyView is
     * record_empty_layout. localFieldCount is 0 because nothing is observed.
     */
    protected RecordActivityBinding(Object bindingComponent, View root, int localFieldCount,
            Button deleteButton, LinearLayout deleteLayout, Button emptyButton,
            LinearLayout emptyView, RecyclerView recordList) {
        super(bindingComponent, root, localFieldCount);
        this.deleteButton = deleteButton;
        this.deleteLayout = deleteLayout;
        this.emptyButton = emptyButton;
        this.emptyView = emptyView;
        this.recordList = recordList;
    }

    /**
     * Clicks on the empty-state and delete buttons go to its onBottomButtonClick.
     */
    public abstract void setClickListener(@Nullable RecordListActivity.RecordItemClickListener clickListener);
}
