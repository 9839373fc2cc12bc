/*
 * Error callback for the connected-devices query; it logs the DeviceError at error level and does
 * nothing else, so no onDeviceUpdate calls follow.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to retrieve connected devices.
 */
class ConnectedDevicesFailure implements ErrorCallback {
    final DeviceSyncService service;

    ConnectedDevicesFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.error(DeviceSyncService.LOG_TAG, "Could not get list of connected devices", error);
    }
}
