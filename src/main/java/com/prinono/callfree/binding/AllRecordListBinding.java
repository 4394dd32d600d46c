/*
 * Holds the ALL-tab views as public final fields and the click handler as a protected variable;
 * FragmentAllRecordListBinding does the actual binding. That subclass looks up every view once and
 * passes them to the constructor, which only stores them, so the view fields never change after
 * construction. The handler is the only state that changes: setClickHandler writes it and
 * schedules a rebind, and a button click reads whatever handler is set at the moment it happens.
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

import com.prinono.callfree.modules.record.fragment.AllRecordListFragment;

/**
 * Views of fragment_all_record_list (the ALL tab) and its click handler variable;
 * FragmentAllRecordListBinding does the binding. renameButton is the empty-state block that
 * holds empty_btn.
 */
public abstract class AllRecordListBinding extends ViewDataBinding {
    @NonNull
    public final Button deleteButton;
    @NonNull
    public final LinearLayout editBar;
    @NonNull
    public final Button emptyButton;
    @NonNull
    public final LinearLayout renameButton;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final LinearLayout tipLayout;
    @NonNull
    public final TextView tipText;
    @NonNull
    public final ImageView tipClose;

    /**
     * Stays null until setClickHandler runs. While it is null, FragmentAllRecordListBinding
     * ignores button clicks.
     */
    @Nullable
    protected AllRecordListFragment.RecordClickHandler mClickHandler;

    /**
     * localFieldCount goes straight to ViewDataBinding. The subclass passes 0 because the layout
     * has no observable fields to watch.
     */
    protected AllRecordListBinding(Object bindingComponent, View root, int localFieldCount,
            Button deleteButton, LinearLayout editBar, Button emptyButton, LinearLayout renameButton,
            RecyclerView recyclerView, LinearLayout tipLayout, TextView tipText, ImageView tipClose) {
        super(bindingComponent, root, localFieldCount);
        this.deleteButton = deleteButton;
        this.editBar = editBar;
        this.emptyButton = emptyButton;
        this.renameButton = renameButton;
        this.recyclerView = recyclerView;
        this.tipLayout = tipLayout;
        this.tipText = tipText;
        this.tipClose = tipClose;
    }

    /**
     * Clicks on empty_btn and delete_btn go to its onViewClick.
     */
    public abstract void setClickHandler(@Nullable AllRecordListFragment.RecordClickHandler clickHandler);
}
