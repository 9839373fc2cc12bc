/*
 * Success callback for cancelSync that only logs at debug level; the SyncSession it holds is not
 * modified.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on cancelling sync successfully
 */
class SyncCancelSuccess implements SuccessCallback<Void> {
    final DeviceSyncService.SyncSession session;

    SyncCancelSuccess(DeviceSyncService.SyncSession session) {
        this.session = session;
    }


    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Sync Cancelled");
    }
}
