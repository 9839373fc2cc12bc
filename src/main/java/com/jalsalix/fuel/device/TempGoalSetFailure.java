package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failing to set the temp goal
 */
class TempGoalSetFailure implements ErrorCallback {
    final TempGoalCallback parent;

    TempGoalSetFailure(TempGoalCallback parent) {
        this.parent = parent;
    }

    /**
     * Unlike the success path, this does not call syncDeviceStats.
     */
    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not set temp goal.");
    }
}
