/*
 * Implements DeviceIdProvider.DeviceIdCallback with an onSuccess that ignores the device id it is
 * given.
 */
package com.prinono.callfree.modules.billing;

import com.prinono.callfree.modules.login.DeviceIdProvider;

class LoginCallbackStub implements DeviceIdProvider.DeviceIdCallback {

    LoginCallbackStub() {
    }

    @Override
    public void onSuccess(String deviceId) {
    }

}
