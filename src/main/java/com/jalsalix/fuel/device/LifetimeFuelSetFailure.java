/*
 * Error callback for the setLifetimeFuel write issued by LifetimeFuelCallback; it only logs, and
 * no retry is made.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to set lifetime fuel
 */
class LifetimeFuelSetFailure implements ErrorCallback {
    final LifetimeFuelCallback parent;

    LifetimeFuelSetFailure(LifetimeFuelCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not update lifetime fuel.");
    }
}
