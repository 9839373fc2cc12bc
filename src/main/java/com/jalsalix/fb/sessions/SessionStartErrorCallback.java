/*
 * Handles a failed session start on the band. It always logs the error. It shows a toast only
 * while the countdown activity is not paused, using one message when the error message is
 * "SESSION_IN_PROGRESS" and a general failure message otherwise.
 */
package com.jalsalix.fb.sessions;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

/** Listener to handle a session start error. */
class SessionStartErrorCallback implements ErrorCallback {
    /** The countdown activity. */
    final SessionCountdownActivity activity;

    /** Constructs the callback for the given countdown activity. */
    SessionStartErrorCallback(SessionCountdownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(DeviceError error) {
        // With the constant on the left, a null error message falls through to the general failure
        // branch.
        if ("SESSION_IN_PROGRESS".equals(error.getMessage())) {
            Logger.error(SessionCountdownActivity.logTag, "Could not start session on the band because session is already in progress",
                     error);
            // No toast is shown while the activity is paused; in that case the error is only
            // logged.
            if (!activity.paused) {
                Toast.makeText(activity.getApplicationContext(),
                               activity.getString(R.string.session_already_started),
                               Toast.LENGTH_SHORT).show();
            }
        } else {
            Logger.error(SessionCountdownActivity.logTag, "Could not start session on the band. ", error);
            if (!activity.paused) {
                Toast.makeText(activity.getApplicationContext(),
                               activity.getString(R.string.session_start_failed),
                               Toast.LENGTH_SHORT).show();
            }
        }
    }
}
