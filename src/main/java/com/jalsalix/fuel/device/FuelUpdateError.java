/*
 * Failure callback for the fuel write from FuelSyncCallback; it logs at debug level and does not
 * retry.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class FuelUpdateError implements ErrorCallback {
    final FuelSyncCallback parent;

    FuelUpdateError(FuelSyncCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Could not update fuel.");
    }
}
