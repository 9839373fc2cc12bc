/*
 * Success callback for a battery percent request: it logs the value and sets it as the fill of the
 * activity's battery view, skipping the view when it is null.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class BatteryPercentListener implements SuccessCallback<Integer> {
    final MainActivity activity;

    BatteryPercentListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Integer percent) {
        Logger.debug(MainActivity.TAG, "Battery percent = " + percent);
        if (activity.batteryView != null) {
            activity.batteryView.setFill(percent.intValue());
        }
    }
}
