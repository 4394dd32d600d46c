/*
 * Reuses the ringtone screen for message sounds by switching the type to notification in onCreate,
 * before the view is built, so later reads use the message settings and sound list.
 */
package com.prinono.callfree.modules.ringtone;

import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MessageRingtoneFragment extends RingtoneFragment2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
