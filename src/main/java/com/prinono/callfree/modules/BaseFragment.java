/*
 * Keeps a fragment-owned bundle beside the platform arguments, which callers can merge values into
 * and clear at any time. Two hooks default to doing nothing: back handling returns false, and the
 * empty-view loading call does nothing.
 */
package com.prinono.callfree.modules;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. A fragment already added cannot take new arguments, so extra
 * values passed while it lives are kept in its own bundle (addArguments / getExtraBundle).
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Created with the fragment and never replaced, so references to it stay valid.
     */
    private final Bundle extraBundle = new Bundle();

    /**
     * The name the fragment is tagged with in its FragmentManager.
     */
    public String getPageName() {
        // The simple class name, so two instances of one class give the same name.
        return getClass().getSimpleName();
    }

    /**
     * Called on back: returns true when the fragment handled it and the screen must stay.
     */
    public boolean shouldKeepAlive() {
        return false;
    }

    public void addArguments(Bundle bundle) {
        if (bundle != null) {
            // Merges into the bundle: keys already present are overwritten, and other keys are
            // kept.
            extraBundle.putAll(bundle);
        }
    }

    public void clearArguments() {
        extraBundle.clear();
    }

    /**
     * The values added with addArguments since the last clearArguments; never null.
     */
    public Bundle getExtraBundle() {
        return extraBundle;
    }

    /**
     * Shows the loading state of the fragment's empty view; fragments with one override it.
     */
    public void showEmptyLoading() {
    }
}
