/*
 * Handles counters from a device time read. It creates or updates the per-connection clock state,
 * then registers for activity updates and requests current totals, both through one
 * DeviceTimeSyncCallback stored in pendingRequests. Finally it asks the service to sync.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceTimeCallback implements SuccessCallback<SyncCounters> {
    final DeviceSyncService service;
    final BandConnection connection;

    DeviceTimeCallback(DeviceSyncService service, BandConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void onSuccess(SyncCounters syncCounters) {

        DeviceSyncService.DeviceClockState state = service.deviceClockStates.get(connection);

        if (state == null) {
            state = new DeviceSyncService.DeviceClockState();
            service.deviceClockStates.put(connection, state);
        }

        // Copies lifetimeFuel, calories and steps into the time, DST and timezone fields of the
        // clock state.
        state.deviceTimeMillis = syncCounters.lifetimeFuel;
        state.dstOffsetMinutes = syncCounters.calories;
        state.tzOffsetSeconds = syncCounters.steps;
        // Drift is the reported value minus the local clock: 1500 reported at local 1000 gives
        // +500.
        state.clockDrift = syncCounters.lifetimeFuel - System.currentTimeMillis();

        DeviceTimeSyncCallback deviceTimeSyncCallback = new DeviceTimeSyncCallback(this);

        connection.addActivityListener(deviceTimeSyncCallback, service.workHandler);
        connection.readActivityTotals(deviceTimeSyncCallback, new DeviceTimeErrorCallback(this), service.workHandler);

        service.pendingRequests.put(connection, deviceTimeSyncCallback);
        // If no sync was started and connectingDevices is empty, the service broadcasts idle;
        // otherwise nothing more happens here.
        if (!service.syncDeviceIfNeeded(connection)) {
            if (service.connectingDevices.size() == 0) {
                Logger.debug(DeviceSyncService.LOG_TAG, "Did not sync device, no other devices connecting.");
                service.broadcastIdle();
            }
        }
    }
}
