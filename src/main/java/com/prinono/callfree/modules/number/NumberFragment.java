/*
 * Base for number-flow fragments: each supplies a listener setter, a back handler and a title
 * update, and onResume calls the title update each time the fragment resumes.
 */
package com.prinono.callfree.modules.number;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class NumberFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    abstract public void setListener(FragmentListener listener);

    abstract public void onBackPressed();

    abstract public void updateTitle();

    /**
     * Callback for the host: goTarget requests a step with extras, onActionDone reports
     * completion.
     */
    public interface FragmentListener {
        void goTarget(int target, Bundle extras);

        void onActionDone();
    }
}
