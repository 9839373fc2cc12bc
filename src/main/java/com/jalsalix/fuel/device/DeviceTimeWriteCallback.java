/*
 * After a successful clock write, refreshes the clock state from the counters captured with the
 * write, then starts the metric sync for the connection.
 */
package com.jalsalix.fuel.device;

class DeviceTimeWriteCallback implements SuccessCallback<Void> {
    final DeviceSyncService service;
    final DeviceSyncService.DeviceClockState clockState;
    final SyncCounters syncCounters;
    final BandConnection connection;

    DeviceTimeWriteCallback(DeviceSyncService service, DeviceSyncService.DeviceClockState clockState,
            SyncCounters syncCounters, BandConnection connection) {
        this.service = service;
        this.clockState = clockState;
        this.syncCounters = syncCounters;
        this.connection = connection;
    }

    @Override
    public void onSuccess(Void data) {
        // Successful write, reset the clock drift

        clockState.clockDrift = 0;
        clockState.deviceTimeMillis = syncCounters.lifetimeFuel;
        clockState.dstOffsetMinutes = syncCounters.calories;
        clockState.tzOffsetSeconds = syncCounters.steps;
        // Stores half the gap between the reported value and the local clock: 3000 reported at
        // local 1000 gives 1000.
        clockState.clockDrift = (syncCounters.lifetimeFuel - System.currentTimeMillis()) / 2;

        // Metric sync follows only a successful write; DeviceTimeWriteError does not call it.
        service.syncDeviceMetrics(connection);
    }
}
