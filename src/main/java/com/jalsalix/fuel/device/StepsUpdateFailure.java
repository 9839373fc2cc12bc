/*
 * Error callback for a steps write that only logs at debug level and leaves the FuelSyncCallback
 * state unchanged.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to set steps.
 */
class StepsUpdateFailure implements ErrorCallback {
    final FuelSyncCallback state;

    StepsUpdateFailure(FuelSyncCallback state) {
        this.state = state;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Could not update steps.");
    }
}
