/*
 * Finds six views once, then sends taps on empty_btn and delete_btn to the current
 * RecordItemClickListener. The constructor clears the lookup tags, creates one shared listener and
 * calls invalidateAll. That sets 0x2, so the first executeBindings pass attaches the listener to
 * both buttons. setClickListener stores the listener and sets 0x1, which only leads to a pass that
 * clears flags. dirtyFlags is read and written under the binding's lock.
 */
package com.prinono.callfree.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.record.RecordListActivity;
import com.prinono.callfree.ui.listener.IndexClickListener;
import com.textfun.text.free.call.R;

/**
 * Binds record_activity: empty_btn and delete_btn call the click listener's onBottomButtonClick
 * with the clicked view. Slots: 0 root, 1 empty_btn, 2 delete_btn (tagged), 3 to 5 the views
 * found by id.
 */
public class RecordActivityBinding2 extends RecordActivityBinding implements IndexClickListener.ClickCallback {

    /**
     * This layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // The slot order differs from the tab bindings: record_list is slot 3 and record_edit_bar
        // is slot 5. The casts in the private constructor follow this order.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.record_list, 3);
        sViewsWithIds.put(R.id.record_empty_layout, 4);
        sViewsWithIds.put(R.id.record_edit_bar, 5);
    }

    @NonNull
    private final LinearLayout rootLayout;
    @Nullable
    private final View.OnClickListener bottomClickListener;
    /**
     * 0x1 marks a new click listener, 0x2 a full invalidation.
     */
    private long dirtyFlags = -1L;

    public RecordActivityBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 covers slots 0 to 5. A new view with an id needs a larger count here and a new entry
        // above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private RecordActivityBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 5, record_edit_bar, becomes deleteLayout and slot 3 becomes recordList. An index
        // that doesn't match its cast fails at construction with ClassCastException.
        super(bindingComponent, root, 0
                , (Button) bindings[2]
                , (LinearLayout) bindings[5]
                , (Button) bindings[1]
                , (LinearLayout) bindings[4]
                , (RecyclerView) bindings[3]
        );
        this.rootLayout = (LinearLayout) bindings[0];
        // Removes the lookup tags that mapBindings used, now that the views are held in fields.
        this.rootLayout.setTag(null);
        this.deleteButton.setTag(null);
        this.emptyButton.setTag(null);
        setRootTag(root);
        // Both buttons share this one listener. onItemClick ignores the position, so the receiver
        // tells the buttons apart by the view alone.
        bottomClickListener = new IndexClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites any pending 0x1, since 0x2 already causes the one step that
            // executeBindings performs.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Only variable id 2 is accepted. Other ids return false and are ignored.
        if (2 == variableId) {
            setClickListener((RecordListActivity.RecordItemClickListener) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setClickListener(@Nullable RecordListActivity.RecordItemClickListener clickListener) {
        this.mClickListener = clickListener;
        synchronized (this) {
            // The OR keeps any pending 0x2, so a listener set before the first pass does not stop
            // the buttons from being wired.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields in this layout.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are taken and reset under the lock, so a change made during this pass starts
        // another pass.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // The listener reads mClickListener at click time, so it is attached once.
        if ((dirtyFlags & 0x2L) != 0) {
            this.emptyButton.setOnClickListener(bottomClickListener);
            this.deleteButton.setOnClickListener(bottomClickListener);
        }
    }

    @Override
    public final void onItemClick(int position, View view) {
        // Reading the field into a local once means the listener that was checked for null is the
        // same one that gets called.
        RecordListActivity.RecordItemClickListener clickListener = mClickListener;
        if (clickListener != null) {
            clickListener.onBottomButtonClick(view);
        }
    }
}
