/*
 * Success callback for an LSO write; it logs the value written in hex with an 0x prefix, so 255
 * appears as 0xff, and changes no state.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully setting the LSO
 */
class DeviceLsoSetSuccess implements SuccessCallback<Void> {
    final DeviceSyncService service;
    final long lso;

    DeviceLsoSetSuccess(DeviceSyncService service, long lso) {
        this.service = service;
        this.lso = lso;
    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Device LSO set to: 0x" + Long.toHexString(lso));
    }
}
