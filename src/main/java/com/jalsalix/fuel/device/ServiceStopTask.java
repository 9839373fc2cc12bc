/*
 * Runnable that calls the sync service's onForeground, reached through the ServiceBinder it holds.
 */
package com.jalsalix.fuel.device;

class ServiceStopTask implements Runnable {
    final DeviceSyncService.ServiceBinder binder;

    ServiceStopTask(DeviceSyncService.ServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        binder.service.onForeground();
    }
}
