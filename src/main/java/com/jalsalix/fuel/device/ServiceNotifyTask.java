/*
 * Runnable that calls the sync service's onDisconnectRequested, reached through the ServiceBinder
 * it holds.
 */
package com.jalsalix.fuel.device;

class ServiceNotifyTask implements Runnable {
    final DeviceSyncService.ServiceBinder binder;

    ServiceNotifyTask(DeviceSyncService.ServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        binder.service.onDisconnectRequested();
    }
}
