/*
 * Error callback owned by a MainActivity.DeviceServiceConnection for the request that lists
 * connected devices; it only logs the failure together with its DeviceError.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class DeviceListFailureListener implements ErrorCallback {
    final MainActivity.DeviceServiceConnection owner;
    DeviceListFailureListener(MainActivity.DeviceServiceConnection owner) {
        this.owner = owner;
    }
    @Override
    public void onError(final DeviceError error) {
        Logger.error(MainActivity.TAG, "Could not get list of connected devices", error);
    }
}
