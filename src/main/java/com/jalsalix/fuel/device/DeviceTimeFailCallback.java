/*
 * Failure path of a device time read: it logs a warning and disconnects the connection instead of
 * retrying, so nothing further is requested from it here.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceTimeFailCallback implements ErrorCallback {
    final DeviceSyncService service;
    final BandConnection connection;

    DeviceTimeFailCallback(DeviceSyncService service, BandConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not get device time. Disconnecting.");
        connection.disconnect();
    }


}
