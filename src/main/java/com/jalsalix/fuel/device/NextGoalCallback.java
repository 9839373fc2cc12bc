/*
 * Compares the band's next goal with the wanted goal and writes only when they differ. The outcome
 * of the write goes to GoalSetSuccess or GoalSetFailure on the sync service's work handler.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully retrieving next goal
 */
class NextGoalCallback implements SuccessCallback<Integer> {
    final DeviceSyncService service;
    final int goal;
    final BandConnection connection;

    NextGoalCallback(DeviceSyncService service, int goal, BandConnection connection) {
        this.service = service;
        this.goal = goal;
        this.connection = connection;
    }

    @Override
    public void onSuccess(Integer data) {
        if (data == null) {
            Logger.warn(DeviceSyncService.LOG_TAG, "received null current goal");
            return;
        }

        // data is an Integer and goal an int, so != unboxes and compares numerically; with data 5
        // and goal 5 no write happens.
        if (data != goal) {
            connection.setGoal(goal,
                    new GoalSetSuccess(this),
                    new GoalSetFailure(this), service.workHandler);
        } else {
            Logger.debug(DeviceSyncService.LOG_TAG, "Next goal: " + data + " no change needed");
        }
    }
}
