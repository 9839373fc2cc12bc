/*
 * Success callback for the auth-key write that DeviceInfoCallback starts; it logs the Boolean
 * result and takes no further action.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class AuthTokenSetCallback implements SuccessCallback<Boolean> {
    final DeviceInfoCallback parent;

    AuthTokenSetCallback(DeviceInfoCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Boolean result) {
        Logger.info(DeviceService.TAG, "Auth token set: " + result);
    }
}
