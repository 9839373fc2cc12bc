/*
 * Error callback for a battery percent request that only logs a warning and leaves the battery
 * view as it was.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class BatteryErrorListener implements ErrorCallback {
    final MainActivity activity;
    BatteryErrorListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onError(DeviceError error) {
        Logger.warn(MainActivity.TAG, "Could not get battery percent.");
    }
}
