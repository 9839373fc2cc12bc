/*
 * Failure path of the totals read started in DeviceTimeCallback; it only logs, leaving the
 * connection and the pending request in place.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceTimeErrorCallback implements ErrorCallback {

    final DeviceTimeCallback timeCallback;

    DeviceTimeErrorCallback(DeviceTimeCallback timeCallback) {
        this.timeCallback = timeCallback;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not get current activity");
    }
}
