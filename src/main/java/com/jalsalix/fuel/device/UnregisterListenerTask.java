/*
 * Runnable that removes a SyncListener from the sync service's observers when run, undoing
 * RegisterListenerTask.
 */
package com.jalsalix.fuel.device;

class UnregisterListenerTask implements Runnable {
    final DeviceSyncService.ServiceBinder binder;
    final SyncListener listener;

    UnregisterListenerTask(DeviceSyncService.ServiceBinder binder, SyncListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void run() {
        binder.service.observers.remove(listener);
    }
}
