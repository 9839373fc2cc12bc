/*
 * Error callback for a calories write that only logs at debug level and leaves sync state
 * untouched.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to set calories.
 */
class CaloriesUpdateFailure implements ErrorCallback {
    final FuelSyncCallback state;

    CaloriesUpdateFailure(FuelSyncCallback state) {
        this.state = state;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Could not update calories.");
    }
}
