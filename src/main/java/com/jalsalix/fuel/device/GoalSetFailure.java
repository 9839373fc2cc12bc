/*
 * Error callback for the setGoal write issued by NextGoalCallback; it only logs, and no retry or
 * further step follows.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on failure to set goal
 */
class GoalSetFailure implements ErrorCallback {
    final NextGoalCallback parent;

    GoalSetFailure(NextGoalCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.warn(DeviceSyncService.LOG_TAG, "Could not set goal.");
    }
}
