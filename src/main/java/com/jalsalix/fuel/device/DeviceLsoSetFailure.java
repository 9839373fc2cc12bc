/*
 * Error callback for an LSO write that logs the attempted value in hex; Long.toHexString prints
 * negatives as unsigned digits, so -1 becomes ffffffffffffffff.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to set the LSO
 */
class DeviceLsoSetFailure implements ErrorCallback {
    final DeviceSyncService service;
    final long lso;

    DeviceLsoSetFailure(DeviceSyncService service, long lso) {
        this.service = service;
        this.lso = lso;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not set device LSO to: 0x" + Long.toHexString(lso));
    }
}
