/*
 * Error callback for writing the daily goal to one band: it logs the failure and shows a toast
 * only if the owning activity is not paused. The duration passed is 0, which equals
 * Toast.LENGTH_SHORT.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class GoalBandSaveErrorListener implements ErrorCallback {
    final GoalSaveResponseListener owner;

    GoalBandSaveErrorListener(GoalSaveResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void onError(final DeviceError error) {
        Logger.error(MainActivity.TAG, "Could not save goal to band. ", error);
        if(!owner.activity.isPaused) {
            MainActivity.showToast(
                    owner.activity,
                    owner.activity.getResources().getString(R.string.daily_goal_save_failed_band),
                    0
            );
        }
    }

}
