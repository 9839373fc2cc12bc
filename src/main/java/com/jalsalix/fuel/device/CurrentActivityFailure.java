/*
 * Error callback for reading current activity; it logs a warning without the DeviceError details
 * and changes no service state.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to retrieve current activity
 */
class CurrentActivityFailure implements ErrorCallback {
    final DeviceSyncService service;

    CurrentActivityFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not get current activity.");
    }
}
