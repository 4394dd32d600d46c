/*
 * Binds a layout that has only a root view. The constructor clears the root's tag and calls
 * invalidateAll, which sets the single flag 0x1. The next executeBindings pass resets the flag to
 * 0, so hasPendingBindings turns false. setVariable and onFieldChange always return false, because
 * nothing here can be set or observed.
 */
package com.prinono.callfree.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of fragment_record_item_header, the first row of both recording lists. The layout has
 * no variables and no bound views, so a pass only clears the dirty flag.
 */
public class FragmentRecordItemHeaderBinding extends ViewDataBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * All bits stay set until invalidateAll sets the value to 0x1. Any nonzero value makes
     * hasPendingBindings report true.
     */
    private long dirtyFlags = -1L;

    public FragmentRecordItemHeaderBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // One slot, for the root. With no id map, no other view is looked up.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, null));
    }

    private FragmentRecordItemHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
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
        // Returns false for every id, so setting any variable on this binding has no effect.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clears the flags without touching any view, because there is nothing to bind.
        synchronized (this) {
            dirtyFlags = 0;
        }
    }
}
