/*
 * Success callback that passes a time read's counters, together with the connection and clock
 * state it was created with, to DeviceSyncService.handleClockResponse; it adds no logic of its
 * own.
 */
package com.jalsalix.fuel.device;

class DeviceTimeResponseCallback implements SuccessCallback<SyncCounters> {
    final DeviceSyncService service;
    final BandConnection connection;
    final DeviceSyncService.DeviceClockState clockState;

    DeviceTimeResponseCallback(DeviceSyncService service, BandConnection connection, DeviceSyncService.DeviceClockState state) {
        this.service = service;
        this.connection = connection;
        clockState = state;
    }

    @Override
    public void onSuccess(SyncCounters syncCounters) {
        service.handleClockResponse(connection, clockState, syncCounters);
    }
}
