/*
 * Error callback for cancelSync that logs a warning and leaves the SyncSession it holds untouched.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to cancel sync
 */
class SyncCancelFailure implements ErrorCallback {
    final DeviceSyncService.SyncSession session;

    SyncCancelFailure(DeviceSyncService.SyncSession session) {
        this.session = session;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not cancel sync");
    }
}
