/*
 * Runnable that calls the sync service's onUiHidden when run.
 */
package com.jalsalix.fuel.device;

class SyncRunnable implements Runnable {
    final DeviceSyncService service;

    SyncRunnable(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.onUiHidden();
    }
}
