/*
 * Holds child config nodes in the order PreferenceInflater adds them and offers lookup by key.
 * updateView always returns false, so a group restyles nothing itself.
 */
package com.common.theme.config;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

public class PreferenceGroup extends MessagePreference {

    private static final String TAG = "PreferenceGroup";

    private ArrayList<MessagePreference> list = new ArrayList<MessagePreference>();

    public PreferenceGroup(Context mContext, AttributeSet attrs) {
        super(mContext, attrs);
    }

    public void addChild(MessagePreference pref) {
        list.add(pref);
    }

    /**
     * Searches depth first: a nested group is searched completely before later siblings, its own
     * key is never compared, and with duplicate keys the first hit wins. Every non-group child
     * needs a non-null key here.
     */
    public MessagePreference findPreference(String key) {
        for (MessagePreference preference : list) {
            if (preference instanceof PreferenceGroup) {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                MessagePreference result = preferenceGroup.findPreference(key);
                if (result != null) {
                    return result;
                }
            } else if (preference.getKey().equals(key)) {
                return preference;
            }
        }
        return null;
    }

    public MessagePreference get(int i) {
        return list.get(i);
    }

    /**
     * Looks only at direct children that are ViewPreference instances, subclasses included. The
     * returned index counts all children, so it fits get and removePreference; -1 means no match.
     */
    public int getIndexOfPreference(String key) {
        for (int i = 0; i < list.size(); i++) {
            MessagePreference preference = list.get(i);
            if (!(preference instanceof ViewPreference)) {
                continue;
            }
            if (preference.getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public void removePreference(int index) {
        list.remove(index);
    }

    public int size() {
        return list.size();
    }

    @Override
    public boolean updateView(Object obj, String themePkg) {
        return false;

    }
}
