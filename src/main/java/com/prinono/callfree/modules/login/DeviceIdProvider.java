/*
 * Hands a device ID to a callback, reusing the one cached in settings under "default_device_id"
 * when present. Otherwise it asks Firebase Installations for an installation ID asynchronously,
 * MD5-hashes it via RequestSigner, caches the hash and passes it on; if that request fails, a
 * random UUID is hashed instead.
 */
package com.prinono.callfree.modules.login;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.prinono.callfree.util.SettingsStore;

import app.net.sign.RequestSigner;

import java.util.UUID;

public class DeviceIdProvider {

    /**
     * An empty rawId, as after a failed or empty Firebase result, becomes a random UUID, so each
     * such call yields a different ID.
     */
    private String generateDeviceId(String rawId) {
        String generatedId;
        if (TextUtils.isEmpty(rawId)) {
            rawId = UUID.randomUUID().toString();
        }
        generatedId = RequestSigner.md5(rawId.getBytes());
        // Only a non-empty hash other than the text "null" is cached; any other value is still
        // returned, and the next request starts over.
        if (!TextUtils.isEmpty(generatedId) && !"null".equals(generatedId)) {
            SettingsStore.getInstance().putString("default_device_id", generatedId);
        }
        return generatedId;
    }

    public void requestDeviceId(DeviceIdCallback callback) {
        // A cached ID skips Firebase and reaches the callback synchronously.
        String localDeviceId = SettingsStore.getInstance().getString("default_device_id", "");
        if (!TextUtils.isEmpty(localDeviceId)) {
            if (callback != null) {
                callback.onSuccess(localDeviceId);
            }
            return;
        }
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // With a null callback, neither branch generates or caches anything.
                if (task == null || !task.isSuccessful()) {
                    if (callback != null) {
                        String defaultDeviceId = generateDeviceId("");
                        callback.onSuccess(defaultDeviceId);
                    }
                    return;
                }

                if (callback != null) {
                    String defaultDeviceId = generateDeviceId(task.getResult());
                    callback.onSuccess(defaultDeviceId);
                }
            }
        });
    }

    public interface DeviceIdCallback {
        void onSuccess(String deviceId);
    }
}
