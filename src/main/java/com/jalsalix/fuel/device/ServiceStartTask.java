/*
 * Runnable that calls DeviceSyncService.onDeviceServiceDisconnected, reached through the
 * DeviceServiceConnection it holds, when run.
 */
package com.jalsalix.fuel.device;

class ServiceStartTask implements Runnable {
    final DeviceSyncService.DeviceServiceConnection connection;

    ServiceStartTask(DeviceSyncService.DeviceServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        this.connection.service.onDeviceServiceDisconnected();
    }
}
