/*
 * Success callback for NextGoalCallback's setGoal write; it logs the goal read from its parent,
 * which is the value just written.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully setting goal
 */
class GoalSetSuccess implements SuccessCallback<Void> {
    final NextGoalCallback parent;

    GoalSetSuccess(NextGoalCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Set goal to: " + parent.goal);
    }
}
