/*
 * Success callback for the setFuel write from FuelSyncCallback; it logs the band's old fuel total
 * next to the target value the parent wrote.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class FuelUpdateCallback implements SuccessCallback<Void> {

    final FuelSyncCallback parent;
    final DeviceTotals bandTotals;

    FuelUpdateCallback(FuelSyncCallback parent, DeviceTotals bandTotals) {
        this.parent = parent;
        this.bandTotals = bandTotals;
    }

    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceSyncService.LOG_TAG, "Updated fuel: " + bandTotals.fuel + " to " + parent.fuel);
    }
}
