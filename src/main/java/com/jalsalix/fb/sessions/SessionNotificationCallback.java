/*
 * Handles each session notification from a band. While the session is active it updates the fuel
 * counter and starts the chronometer once from the elapsed time. It also sorts the fuel rate into
 * one of four bands and animates the background from the old band's colour to the new one, storing
 * the band's lower bound in the activity's intensityLevel. When the session is no longer active it
 * stops the chronometer, saves the duration and asks the session control to stop the session for
 * this device.
 */
package com.jalsalix.fb.sessions;

import android.os.SystemClock;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;

class SessionNotificationCallback implements SuccessCallback<SessionNotification> {
    final SessionProgressActivity activity;
    final BandConnection device;

    SessionNotificationCallback(SessionProgressActivity activity, BandConnection device) {
        this.activity = activity;
        this.device = device;
    }

    @Override
    public void onSuccess(SessionNotification notification) {

        if (notification.sessionActive) {
            activity.sessionActive = true;

            final int fuel = notification.fuel;
            activity.fuelCounter.setValue(fuel);
            // Integer division by 10: a reported 175 becomes 17, which falls in the 8 to 17 band.
            final int fuelRate = notification.fuelRate / 10;
            final int elapsed = notification.elapsedSeconds;

            // With no elapsed time, only the fuel counter changes on this notification.
            if (elapsed > 0) {
                // The timerStarted flag makes the chronometer base get set only once, and later
                // notifications do not adjust it.
                if (!activity.timerStarted) {
                    activity.timerStarted = true;

                    // The base is moved back by the elapsed milliseconds, so the chronometer shows
                    // time measured on the band. For example, 90 seconds sets the base 90,000 ms
                    // before now, and the display reads 01:30.
                    activity.chronometer.setBase(SystemClock.elapsedRealtime() - elapsed * 1000);
                    activity.chronometer.start();
                }
                // With zero fuel, the intensity text and background stay as they were.
                if (fuel > 0) {

                    activity.intensityText.setText(String.valueOf(fuelRate));

                    // intensityLevel holds 0, 8, 18 or 28 as the current band's lower bound.
                    // Entering red animates from the previous band's drawable, and only when the
                    // previous level was 8 or more. A negative rate matches no branch, so nothing
                    // changes.
                    if ((fuelRate >= 0) && (fuelRate < 8) && (activity.intensityLevel >= 8)) {


                        Logger.debug(SessionProgressActivity.logTag, "Orange to Red:  intensity decreased");
                        activity.startBackgroundAnimation(activity.getResources().getDrawable
                                (activity.intensityLevel >= 28 ? R.drawable.insession_green
                                        : activity.intensityLevel >= 18 ? R.drawable.insession_yellow
                                        : R.drawable.insession_orange), activity.getResources().getDrawable(R
                                .drawable.insession_red));
                        activity.intensityLevel = 0;


                    } else if ((fuelRate >= 8) && (fuelRate < 18)) {


                        // Coming up from red animates red to orange, coming down from 18 or more
                        // animates from yellow, and staying in orange only reassigns the level.
                        if (activity.intensityLevel < 8) {

                            Logger.debug(SessionProgressActivity.logTag, "Red to Orange:  intensity increased");
                            activity.startBackgroundAnimation(activity.getResources().getDrawable
                                    (R.drawable.insession_red), activity.getResources().getDrawable(R
                                    .drawable.insession_orange));
                        } else if ((activity.intensityLevel >= 18)) {

                            Logger.debug(SessionProgressActivity.logTag, "Yellow to Orange:  intensity decreased");
                            activity.startBackgroundAnimation(activity.getResources().getDrawable
                                    (R.drawable.insession_yellow), activity.getResources().getDrawable(R
                                    .drawable.insession_orange));
                        }
                        activity.intensityLevel = 8;


                    } else if ((fuelRate >= 18) && (fuelRate < 28)) {


                        // The starting drawable depends on the previous level: 8 to 17 starts from
                        // orange and anything lower starts from red.
                        if (activity.intensityLevel < 18) {

                            Logger.debug(SessionProgressActivity.logTag, "Orange to Yellow:  intensity " +
                                    "increased");
                            activity.startBackgroundAnimation(activity.getResources().getDrawable
                                    (activity.intensityLevel >= 8 ? R.drawable.insession_orange
                                            : R.drawable.insession_red), activity.getResources().getDrawable(R
                                    .drawable.insession_yellow));
                        } else if ((activity.intensityLevel >= 28)) {

                            Logger.debug(SessionProgressActivity.logTag, "Green to Yellow:  intensity " +
                                    "decreased");
                            activity.startBackgroundAnimation(activity.getResources().getDrawable
                                    (R.drawable.insession_green), activity.getResources().getDrawable(R
                                    .drawable.insession_yellow));
                        }
                        activity.intensityLevel = 18;


                    } else if (fuelRate >= 28) {

                        // This line is logged on every notification in the green band, but the
                        // animation below runs only on entry to green.
                        Logger.debug(SessionProgressActivity.logTag, "Yellow to Green:  intensity " +
                                "increased");

                        if (activity.intensityLevel < 28) {

                            // The starting drawable follows the previous band: yellow from 18,
                            // orange from 8, red below that.
                            activity.startBackgroundAnimation(activity.getResources().getDrawable
                                    (activity.intensityLevel >= 18 ? R.drawable.insession_yellow
                                            : activity.intensityLevel >= 8 ? R.drawable.insession_orange
                                            : R.drawable.insession_red), activity.getResources().getDrawable(R
                                    .drawable.insession_green));
                        }
                        activity.intensityLevel = 28;
                    }
                }
            }
        } else {
            // Runs when the band reports the session is no longer active.
            Logger.debug(SessionProgressActivity.logTag, "Session stopped on band");
            activity.chronometer.stop();
            activity.sessionActive = false;
            // Saves the elapsed seconds reported by the band as the session duration.
            ProfileStore.setSessionDuration(activity.getApplicationContext(), notification.elapsedSeconds);
            // With a null device, the duration is saved but no stop call is made.
            if (device != null) activity.sessionControl.stopSession(device);
        }
    }
}
