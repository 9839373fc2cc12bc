package com.jalsalix.nikerf.services.base;

import com.jalsalix.nikerf.data.listener.ActivityStatsListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.data.listener.MoveReminderListener;
import com.jalsalix.nikerf.data.listener.SessionListener;
import com.jalsalix.nikerf.data.listener.SessionNotificationListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.impl.MetricsService;

import java.util.Date;

/**
 * Activity, session and metric calls whose base versions only report the mode: true in INVOKE,
 * false in QUERY. Nothing is queued and no listener is called here, so overrides must supply the
 * device exchange.
 */
public abstract class ActivityMetricsService extends NikeService {

    public ActivityMetricsService(NikeLogicalLink link) {
        super(link);
    }

    /**
     * Gets the stats of the current activity session.
     * @param listener - the location to add the response.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getActivitySessionStats(SessionListener listener) {
        // Both stats getters leave the listener uncalled in the base.
        return defaultAPIAction();
    }

    /**
     * Gets the current Activity statistics from the device.
     * @param listener - the listener associated with this request
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getActivityStats(ActivityStatsListener listener) {
        return defaultAPIAction();
    }

    /**
     * Disables the move reminder for profile associated with this device.
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setMoveReminderDisabled(BundleDataSignalListener listener) {
        // Disabling takes no time window; setMoveReminderEnabledStartingAt sets one.
        return defaultAPIAction();
    }

    /**
     * Sets the move reminder (sedentary bit alert) for the profile associated with this device.
     * @param beginTime The time the move reminder is to begin
     * @param endTime The time the move reminder is to end
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setMoveReminderEnabledStartingAt(Date beginTime, Date endTime, BundleDataSignalListener listener) {
        // No check is made here that endTime follows beginTime.
        return defaultAPIAction();
    }

    /**
     * Gets the move reminder (sedentary bit alert) settings for the profile associated with this device.
     * @param listener - the listener associated with the request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getMoveReminder(MoveReminderListener listener) {
        return defaultAPIAction();
    }
    
    /**
     * Set the calories for this device.
     * @param value - the calories to set.
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setCalories(int value, BundleDataSignalListener listener) {
        // The set and get pairs for calories, fuel, lifetime fuel and steps take plain ints with
        // no range or sign check in the base.
        return defaultAPIAction();
    }

    /**
     * Get the calories from this device
     * @param listener - the listener associated with this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getCalories(IntegerListener listener) {
        return defaultAPIAction();
    }

    /**
     * Set the fuel for this device.
     * @param value - the fuel to set.
     * @param listener - the listener associated with this request (via response).
     * @return true, if this call was handled / queued successfully.
     */
    public boolean setFuel(int value, BundleDataSignalListener listener) {
        return defaultAPIAction();
    }

    /**
     * Get the fuel from this device.
     * @param listener - the listener associated with this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getFuel(IntegerListener listener) {
        return defaultAPIAction();
    }

    /**
     * Sets the lifetime fuel on the device.
     * @param value - the value to set.
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setLifetimeFuel(int value, BundleDataSignalListener listener) {
        return defaultAPIAction();
    }

    /**
     * Gets the lifetime fuel state from the device.
     * @param listener - the listener associated with this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getLifetimeFuel(IntegerListener listener) {
        return defaultAPIAction();
    }

    /**
     * Sets the number of steps for this device.
     * @param value - the steps to set.
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setSteps(int value, BundleDataSignalListener listener) {
        return defaultAPIAction();
    }

    /**
     * Gets the number of steps from this device.
     * @param listener - the listener associated with this request.
     * @return true, if this get is handled / queued successfully.
     */
    public boolean getSteps(IntegerListener listener) {
        return defaultAPIAction();
    }

    /*
     * Activity Session Actions
     */

    /**
     * Starts an activity session on the device.
     * @param typeEnum - enumeration of the type of session.
     * @param listener - the listener associated with this request.
     * @return true, if this get is handled /queued successfully.
     */
    public boolean startActivitySession(byte typeEnum, SessionListener listener) {
        // stopActivitySession takes the same kind of typeEnum to end that session type.
        return defaultAPIAction();
    }

    /**
     * Stops the activity session on the device for the given type.
     * @param typeEnum - enumeration of the type of session.
     * @param listener - the listener associated with this request.
     * @return true, if this set is handled / queued successfully.
     */
    public boolean stopActivitySession(byte typeEnum, SessionListener listener) {
        // Stopping a type with no running session is not checked here.
        return defaultAPIAction();
    }

    /**
     * sets the metrics notification interval.
     * @param value the interval in seconds.
     * @param listener - the listener associated with this request.
     * 
     * @return true, if this set is handled / queued successfully.
     */
    public boolean setMetricsNotificationInterval(int value, BundleDataSignalListener listener) {
        // The interval is in seconds; zero and negative values are not rejected here.
        return defaultAPIAction();
    }

    /*
     * Session and Activity Registration functions.
     */

    /**
     * Registers a listener that receives when a metric ENVELOPE transfer starts and ends.
     * @param listener - The listener to add to the metric envelope.
     * @return true, if this registration is handled / queued successfully.
     */
    public boolean registerEnvelopeClosedListener(MetricsService.EnvelopeClosedListener listener) {
        // Returning true does not add the listener anywhere in the base; only overrides keep it.
        // In QUERY mode registration is refused with false.
        return defaultAPIAction();
    }

    /**
     * Unregisters a listener for metric ENVELOPE transfers.
     * @param listener - The listener to remove from the metric envelope.
     * @return true, if this unregistration is handled / queued successfully.
     */
    public boolean unregisterEnvelopeClosedListener(MetricsService.EnvelopeClosedListener listener) {
        // Unregistering a listener that was never registered still returns true in INVOKE mode.
        return defaultAPIAction();
    }

    /**
     * Registers a listener that receives when an activity session has started or stopped
     * @param listener - The listener to register for session notifications
     * @return true, if this registration is handled / queued successfully.
     */
    public boolean registerSessionNotificationListener(SessionNotificationListener listener) {
        // Same mode-only default; session start and stop notices come only through an override.
        return defaultAPIAction();
    }

    /**
     * Unregister a SessionNotificationListener for session messages
     * @param listener - The listener to unregister for session notifications
     * @return true, if this unregistration is handled / queued successfully.
     */
    public boolean unregisterSessionNotificationListener(SessionNotificationListener listener) {
        return defaultAPIAction();
    }

    /**
     * Registers a listener that receives notification when a move reminder or sedentary bit alert
     * occurs.
     * @param listener - The listener to register to be notified of actual move reminders.
     * @return true, if this registration is handled / queue successfully.
     */
    public boolean registerMoveReminderNotificationListener(MoveReminderListener listener) {
        // Same pattern as the session listeners; nothing is stored here.
        return defaultAPIAction();
    }


    /**
     * Unregister a MoveReminderListener that is called when a move reminder notification occurs.
     * @param listener - The listener instance to unregister for move reminders.
     * @return true, if this unregistration is handled / queued successfully.
     */
    public boolean unregisterMoveReminderNotificationListener(MoveReminderListener listener) {
        return defaultAPIAction();
    }
}
