package com.prinono.callfree.modules.main;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.textfun.text.free.call.R;

import app.util.AnalyticsTracker;

/**
 * Explains why the app posts notifications (incoming calls and texts) before the system asks:
 * "allow" hands over to the listener, which asks for the permission; "not now" only closes.
 */
public class NotificationPermissionDialog extends DialogFragment {

    public interface Listener {
        void onAllow();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.notification_permission_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.notification_permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(v.getContext(), "notification_permission_allow");
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onAllow();
                }
            }
        });
        view.findViewById(R.id.notification_permission_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent(v.getContext(), "notification_permission_later");
                dismissAllowingStateLoss();
            }
        });
        return dialog;
    }
}
