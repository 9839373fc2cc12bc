/*
 * Scheduled runnable that starts syncAllDevices only in service states 1 and 3; in any other state
 * it logs the state name and does not sync.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Scheduled task to sync devices
 */
class ScheduledSyncTask implements Runnable {
    final DeviceSyncService service;

    ScheduledSyncTask(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // State 2 or -1, for example, falls to default and skips this round.
        switch (service.state) {
            case 1:
            case 3:
                Logger.warn(DeviceSyncService.LOG_TAG, "Attempting scheduled device sync.");
                service.syncAllDevices();
                break;
            default:
                Logger.warn(DeviceSyncService.LOG_TAG, "Sync scheduled but in state: " + DeviceSyncService.stateName(service.state));
                break;
        }
    }
}
