package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

import java.util.Date;

/**
 * NikeData for Activity Stats.
 */
public final class ActivityStats extends Notification {
    /**
     * Constructs a new ActivityStats instance with the specified marker and encoding data type.
     *
     * @param marker The marker to associate with the new set of data.
     * @param type Notification type
     */
    public ActivityStats(String marker, NikeConstants.NotificationType type) {
        // The type is passed through to Notification, which rejects null.
        super(marker, type);
    }

    /**
     * start time
     */
    public Date start;
    /**
     * stop time
     */
    public Date stop;
    /**
     *  steps so far during the active period
     */
    public int steps;

    /**
     * calories used so far during the active period
     */
    public int calories;

    /**
     * fuel value used so far during the active period
     */
    public int fuel;

    /**
     * Is reminder enabled
     */
    public boolean reminderOn;

    /**
     * Number of hours to wait for reminder
     */
    public long reminderHours;
}
