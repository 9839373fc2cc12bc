/*
 * Error callback for a goal read; it logs a warning, drops the DeviceError and changes no sync
 * service state.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to retrieve current goal
 */
class GoalFailure implements ErrorCallback {
    final DeviceSyncService service;

    GoalFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not get goal.");
    }
}
