/*
 * Success callback for a steps write; it logs the steps from the DeviceTotals it was given
 * alongside the steps held by the FuelSyncCallback.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on successfully updating steps.
 */
class StepsUpdateSuccess implements SuccessCallback<Void> {
    final FuelSyncCallback state;
    final DeviceTotals steps;

    StepsUpdateSuccess(FuelSyncCallback state, DeviceTotals steps) {
        this.state = state;
        this.steps = steps;
    }


    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Updated steps: " + steps.steps + " to " + state.steps);
    }
}
