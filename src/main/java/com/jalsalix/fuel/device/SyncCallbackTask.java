/*
 * Calls listener.onSyncStatus with the status captured at construction, so the listener sees the
 * status as it was when the task was made.
 */
package com.jalsalix.fuel.device;

class SyncCallbackTask implements Runnable {
    final DeviceSyncService service;
    final SyncListener listener;
    final DeviceSyncService.SyncStatus status;

    SyncCallbackTask(DeviceSyncService service, SyncListener listener, DeviceSyncService.SyncStatus status) {
        this.service = service;
        this.listener = listener;
        this.status = status;
    }

    @Override
    public void run() {
        listener.onSyncStatus(status);
    }
}
