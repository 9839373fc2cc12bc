/*
 * Error callback for the next goal read; it only logs a warning and ignores the DeviceError
 * details.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failing to retrieve next goal
 */
class NextGoalFailure implements ErrorCallback {
    final DeviceSyncService service;

    NextGoalFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not get next goal.");
    }
}
