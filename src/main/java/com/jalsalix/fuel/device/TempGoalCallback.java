/*
 * Checks the band's temp goal against the wanted one before the stats sync. On a mismatch it
 * writes the goal and lets TempGoalSetSuccess continue the sync. On a match it calls
 * syncDeviceStats directly.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on retrieving current temp goal
 */
class TempGoalCallback implements SuccessCallback<Integer> {
    final DeviceSyncService service;
    final int goal;
    final BandConnection connection;

    TempGoalCallback(DeviceSyncService service, int goal, BandConnection connection) {
        this.service = service;
        this.goal = goal;
        this.connection = connection;
    }

    @Override
    public void onSuccess(Integer data) {
        // A null read returns early, so syncDeviceStats is not reached on this path.
        if (data == null) {
            Logger.warn(DeviceSyncService.LOG_TAG, "received null current goal");
            return;
        }

        if (data != goal) {
            connection.setTempGoal(goal,
                    new TempGoalSetSuccess(this),
                    new TempGoalSetFailure(this), service.workHandler);
        } else {
            Logger.debug(DeviceSyncService.LOG_TAG, "Current goal: " + data + " no change needed");
            service.syncDeviceStats(connection);
        }
    }
}
