package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Scheduled task on the service handler to stop a sync after a certain timeout during background
 * sync mode.
 */
class BackgroundTimeoutTask implements Runnable {
    final DeviceSyncService service;

    BackgroundTimeoutTask(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Only states 2 and 3 are ended by the timeout. Any other state is logged by name and left
        // unchanged.
        switch (service.state) {
            case 2:
            case 3:
                Logger.debug(DeviceSyncService.LOG_TAG, "Background timeout, shutting down.");
                this.service.setState(-1);
                break;
            default:
                Logger.warn(DeviceSyncService.LOG_TAG, "Background timeout but in state: " + DeviceSyncService.stateName(service.state));
                break;
        }
    }
}
