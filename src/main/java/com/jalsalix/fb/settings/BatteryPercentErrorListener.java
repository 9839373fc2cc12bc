/*
 * Error callback for the battery percent request that only logs a fixed error message; the device
 * error details and the held fragment are not used.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class BatteryPercentErrorListener implements ErrorCallback {
    final SettingsFragment fragment;

    BatteryPercentErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DeviceError deviceError) {
        Logger.error(SettingsFragment.TAG, "Could not get battery percent.");
    }
}
