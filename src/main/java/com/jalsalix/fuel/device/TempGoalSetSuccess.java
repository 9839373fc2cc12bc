/*
 * Success callback for the temp goal write; it logs the new goal, then resumes the flow
 * TempGoalCallback paused by calling syncDeviceStats on the same connection.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully setting the temp goal
 */
class TempGoalSetSuccess implements SuccessCallback<Void> {
    final TempGoalCallback parent;

    TempGoalSetSuccess(TempGoalCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Set temp goal to: " + parent.goal);
        parent.service.syncDeviceStats(parent.connection);
    }
}
