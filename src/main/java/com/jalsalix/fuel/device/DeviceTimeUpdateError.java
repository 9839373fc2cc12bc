/*
 * Failure callback that only logs when the current time needed for a device time update could not
 * be read; it starts no retry.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceTimeUpdateError implements ErrorCallback {

    final DeviceSyncService service;

    DeviceTimeUpdateError(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not update device time (could not get current time)");
    }
}
