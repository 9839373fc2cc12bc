/*
 * Success callback for the setLifetimeFuel write; it logs the fuel held by the parent
 * LifetimeFuelCallback, which is the value that was written.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully setting lifetime fuel
 */
class LifetimeFuelSetSuccess implements SuccessCallback<Void> {
    final LifetimeFuelCallback parent;

    LifetimeFuelSetSuccess(LifetimeFuelCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Set lifetime band fuel to: " + parent.fuel);
    }
}
