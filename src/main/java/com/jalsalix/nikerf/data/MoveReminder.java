package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

import java.util.Date;

/**
 * Move reminder notification.
 */
public final class MoveReminder extends Notification {
    /**
     * Constructs a new MoveReminder instance with the specified marker.
     *
     * @param marker The marker to associate with the new set of data.
     */
    public MoveReminder(String marker) {
        // The type is fixed to MoveReminder. start and stop stay null until assigned.
        super(marker, NikeConstants.NotificationType.MoveReminder);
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
     * Is Reminder on?
     */
    public boolean reminderOn;

    /**
     * Reminder hours
     */
    public int reminderHours;
}
