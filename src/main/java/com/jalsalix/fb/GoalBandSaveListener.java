/*
 * Success callback for writing the daily goal to one band; it only logs, since the server save was
 * already marked as synced.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class GoalBandSaveListener implements SuccessCallback<Void> {
    final GoalSaveResponseListener owner;

    GoalBandSaveListener(GoalSaveResponseListener owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void response) {
        Logger.debug(MainActivity.TAG, "New goal saved to Band");
    }

}
