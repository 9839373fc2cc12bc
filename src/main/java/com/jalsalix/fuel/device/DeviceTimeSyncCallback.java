/*
 * Receives totals from both the one-off read and the activity listener in DeviceTimeCallback, and
 * forwards them with that callback's connection to onActivityReceived.
 */
package com.jalsalix.fuel.device;

class DeviceTimeSyncCallback implements SuccessCallback<DeviceTotals> {

    final DeviceTimeCallback timeCallback;

    DeviceTimeSyncCallback(DeviceTimeCallback timeCallback) {
        this.timeCallback = timeCallback;
    }

    @Override
    public void onSuccess(DeviceTotals deviceMetrics) {
        timeCallback.service.onActivityReceived(timeCallback.connection, deviceMetrics);
    }


}
