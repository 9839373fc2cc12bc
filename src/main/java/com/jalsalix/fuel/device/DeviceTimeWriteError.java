/*
 * Failure path of the device clock write: it only logs, so syncDeviceMetrics is not reached from
 * here for that connection.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceTimeWriteError implements ErrorCallback {
    final DeviceSyncService service;

    DeviceTimeWriteError(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not update device time");
    }
}
