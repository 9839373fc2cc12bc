/*
 * Runs when a stop started from the app succeeds. It records a tracking event, marks the session
 * inactive, saves the elapsed seconds from the returned session and, for a non-null device, asks
 * the session control to stop it.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;

class SessionStopCallback implements SuccessCallback<Session> {

    final SessionProgressActivity activity;

    final BandConnection device;


    SessionStopCallback(SessionProgressActivity activity, BandConnection device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onSuccess(Session session) {

        Logger.trackEvent(activity.getApplicationContext(), "sessions", "n.click", "sessions:stop session");
        Logger.debug(SessionProgressActivity.logTag, "Session stopped in app");

        activity.sessionActive = false;

        ProfileStore.setSessionDuration(activity.getApplicationContext(), session.elapsedSeconds);

        // With a null device, only the flag and duration are updated.
        if(device != null) activity.sessionControl.stopSession(device);
    }
}
