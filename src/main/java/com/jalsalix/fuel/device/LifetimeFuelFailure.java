/*
 * Error callback for reading lifetime fuel; it logs the same text as LifetimeFuelSetFailure, so
 * the logs don't separate read failures from write failures.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to retrieve lifetime fuel
 */
class LifetimeFuelFailure implements ErrorCallback {
    final DeviceSyncService service;

    LifetimeFuelFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not update lifetime fuel.");
    }
}
