/*
 * Memoizes one label per PhoneAccountHandle and asks PhoneAccountUtils only the first time a
 * handle is seen. clear() empties the map so every label is fetched again.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.telecom.PhoneAccountHandle;

import java.util.HashMap;

/**
 * Caches the label of each phone account so rows don't ask Telecom again while binding.
 */
public class PhoneAccountLabeler {
    private final Context context;
    private final HashMap<PhoneAccountHandle, String> labels = new HashMap<>();

    public PhoneAccountLabeler(Context context) {
        this.context = context;
    }

    /**
     * The account's label on a multi-account device, else null (also for a null handle).
     */
    public String getLabel(PhoneAccountHandle handle) {
        if (handle == null) {
            return null;
        }
        // This uses containsKey rather than a null test, so a null label is cached too and not
        // fetched again on every bind.
        if (!labels.containsKey(handle)) {
            labels.put(handle, PhoneAccountUtils.getAccountLabel(context, handle));
        }
        return labels.get(handle);
    }

    public void clear() {
        labels.clear();
    }
}
