/*
 * performCodeWithPermission asks only for the permissions not yet held and stores the caller's
 * callback. onRequestPermissionsResult takes that callback back once and calls exactly one of its
 * methods. Only the latest callback is kept, so a second request made before the first answer
 * replaces it. The destroyed flag is set as soon as onDestroy begins.
 */
package com.prinono.callfree.modules;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.cysabex.localpreferences.widgets.LocalAppCompatActivity;
import com.prinono.callfree.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's AppCompat screens: runtime permission requests with a callback, and the
 * destroyed state.
 */
public abstract class BaseActivity extends LocalAppCompatActivity {

    /**
     * Exactly one method is called per request: onGranted when every permission is held,
     * onDenied when any was refused, onFinished when the request ended without an answer.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onFinished();
    }

    /**
     * Marks this class's own requests, so results of other requests skip the callback.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 0x7e0;

    private PermissionCallback permissionCallback;
    /**
     * When false, every permission answer sets repermission.
     */
    private boolean canRePermission = true;
    private boolean activityDestroyed = false;

    /**
     * Set after a permission answer on a screen that may not ask again by itself; screens read it
     * to skip asking again on resume.
     */
    public boolean repermission = false;

    public void performCodeWithPermission(PermissionCallback callback, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!PermissionUtils.hasRuntimePermissions(this, permission)) {
                    missing.add(permission);
                }
            }
        }
        // If nothing is missing, including with a null or empty array, onGranted is called at once
        // without asking.
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!canRePermission) {
            // Set before the request code check, so answers to any request count.
            repermission = true;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }
        // Cleared before calling, so a callback that asks again can store a new one.
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (callback == null) {
            return;
        }
        // An empty result array, as when the request was interrupted, gives onFinished.
        if (grantResults == null || grantResults.length == 0) {
            callback.onFinished();
            return;
        }
        for (int result : grantResults) {
            // One refusal among several permissions is enough for onDenied.
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }

    public void setCanRePermission(boolean canRePermission) {
        this.canRePermission = canRePermission;
    }

    public boolean isActivityDestroyed() {
        // Also true from the start of onDestroy, whatever isDestroyed reports at that point.
        return activityDestroyed || isDestroyed();
    }

    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }
}
