/*
 * Watches Bluetooth bond changes. The first time a wrist-watch device becomes bonded, it sets two
 * compose_btm flags and pref_android_wear_pair. Once pref_android_wear_pair is true, later bonds
 * are ignored, so the flags are written only once.
 */
package com.prinono.callfree.modules.receiver;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prinono.callfree.util.SettingsStore;

public class WearPairStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = device.getBondState();
            if (bondState == BluetoothDevice.BOND_BONDED &&
                    !SettingsStore.getInstance().getBoolean("pref_android_wear_pair", false)) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Devices with no Bluetooth class, or a class other than wrist watch, are skipped.
                // All three flags are written in a single commit.
                if (null != bluetoothClass && bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {
                    SharedPreferences.Editor editor = SettingsStore.getInstance().getEditor();
                    editor.putBoolean("compose_btm_respo_found_wear_red", true);
                    editor.putBoolean("compose_btm_respo_wear_tips_dialog", true);
                    editor.putBoolean("pref_android_wear_pair", true);
                    editor.commit();
                }
            }
        }
    }
}
