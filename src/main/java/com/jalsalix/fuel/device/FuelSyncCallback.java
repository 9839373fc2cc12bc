/*
 * Compares totals read back from the band with this callback's target totals and raises each band
 * value that is lower, never lowering any. Each metric gets its own set call with separate success
 * and failure callbacks on the service work handler. The writes are issued without waiting for
 * each other, so one failure does not block the rest.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class FuelSyncCallback implements SuccessCallback<DeviceTotals> {
    final DeviceSyncService service;
    final int fuel;
    final int calories;
    final int steps;
    final BandConnection connection;

    FuelSyncCallback(DeviceSyncService service, int fuel, int calories, int steps, BandConnection connection) {
        this.service = service;
        this.fuel = fuel;
        this.calories = calories;
        this.steps = steps;
        this.connection = connection;
    }

    @Override
    public void onSuccess(DeviceTotals bandTotals) {

        // Example: band 500, 300, 1000 against targets 450, 320, 1000 gives only a calories write.
        if (bandTotals.fuel >= fuel && bandTotals.calories >= calories && bandTotals.steps >= steps) {
            Logger.debug(DeviceSyncService.LOG_TAG, "Skipping update. Band fuel: " + bandTotals.fuel + " >= " + fuel + " Band calories: " +
                    bandTotals.calories + " >= " + calories + " Band steps: " + bandTotals.steps + " >= " + steps);
        }
        else {
            // Each field is checked separately, so a band that is ahead on fuel but behind on
            // steps still gets the steps write.
            if (bandTotals.fuel < fuel) {
                connection.setFuel(fuel, new FuelUpdateCallback(this, bandTotals),
                        new FuelUpdateError(this), service.workHandler);
            } else {
                Logger.debug(DeviceSyncService.LOG_TAG, "Skipping fuel BiDi: " + bandTotals.fuel + " >= " + fuel);
            }

            if (bandTotals.calories < calories) {
                connection.setCalories(calories, new CaloriesUpdateCallback(this, bandTotals),
                        new CaloriesUpdateFailure(this), service.workHandler);
            } else {
                Logger.debug(DeviceSyncService.LOG_TAG, "Skipping calories BiDi: " + bandTotals.calories + " >= " + calories);
            }

            if (bandTotals.steps < steps) {
                connection.setSteps(steps, new StepsUpdateSuccess(this, bandTotals),
                        new StepsUpdateFailure(this), service.workHandler);
            } else {
                Logger.debug(DeviceSyncService.LOG_TAG, "Skipping steps BiDi: " + bandTotals.steps + " >= " + steps);
            }
        }
    }
}
