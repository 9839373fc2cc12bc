/*
 * Error callback for the session stats read; it logs the error and clears sessionInProgress, so a
 * failed check counts as no active session.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to retrieve session stats
 */
class SessionStatsFailure implements ErrorCallback {
    final DeviceSyncService service;

    SessionStatsFailure(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.error(DeviceSyncService.LOG_TAG, "Could not get session stats on band. ", error);
        this.service.sessionInProgress = false;
    }
}
