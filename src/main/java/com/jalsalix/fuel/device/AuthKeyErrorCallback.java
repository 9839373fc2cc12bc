/*
 * Error callback for the BLE auth-key write that DeviceInfoCallback starts; it only logs the
 * failure and does not disconnect the device.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class AuthKeyErrorCallback implements ErrorCallback {
    final DeviceInfoCallback parent;

    AuthKeyErrorCallback(DeviceInfoCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(DeviceError err) {
        Logger.error(DeviceService.TAG, "Error setting BLE auth key");
    }
}
