/*
 * Success callback for the setCalories write made by FuelSyncCallback. It only logs the band's
 * previous calorie total next to the value that was written.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class CaloriesUpdateCallback implements SuccessCallback<Void> {

    final FuelSyncCallback parent;
    final DeviceTotals bandTotals;

    CaloriesUpdateCallback(FuelSyncCallback parent, DeviceTotals bandTotals) {
        this.parent = parent;
        this.bandTotals = bandTotals;

    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Updated calories: " + bandTotals.calories + " to " + parent.calories);
    }
}
