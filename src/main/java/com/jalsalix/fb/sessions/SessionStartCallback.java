/*
 * Handles the band's confirmation that a session has started. It tracks and logs the start,
 * cancels the activity's countdownTimer if one exists, opens SessionProgressActivity and finishes
 * the countdown activity.
 */
package com.jalsalix.fb.sessions;

import android.content.Intent;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Session;

import galralio.Logger;

/** Callback for a session started on the band. */
class SessionStartCallback implements SuccessCallback<Session> {

    /** The countdown activity. */
    final SessionCountdownActivity activity;

    /** Constructs the callback for the given countdown activity. */
    SessionStartCallback(SessionCountdownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Session session) {
        Logger.trackEvent(activity.getApplicationContext(), "sessions", "n.click", "sessions:start session");
        Logger.info(SessionCountdownActivity.logTag, "Session started on the band");
        // The timer may not exist yet, so it is cancelled only when set.
        if (activity.countdownTimer != null) {
            activity.countdownTimer.cancel();
        }

        Intent intent = new Intent(activity.getApplicationContext(), SessionProgressActivity.class);
        activity.startActivity(intent);
        // Finishing the countdown activity removes it from the back stack, so leaving the progress
        // screen does not return to the countdown.
        activity.finish();
    }
}
