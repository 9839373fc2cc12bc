/*
 * Error callback for reading session stats from the band: it logs the error and shows a short
 * failure toast only while the activity is not paused.
 */
package com.jalsalix.fb;

import android.widget.Toast;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class SessionStatsErrorListener implements ErrorCallback {
    final MainActivity activity;
    SessionStatsErrorListener (MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onError(DeviceError error) {
        Logger.error(MainActivity.TAG, "Could not get session stats on the band. ", error);
        if(!activity.isPaused) {
            MainActivity.showToast(activity, activity.getString(R.string.session_stats_failed), Toast.LENGTH_SHORT);
        }
    }
}
