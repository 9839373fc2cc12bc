package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

/**
 * SessionNotification data.
 */
public class SessionNotification extends Notification {
    /**
     * flags
     */
    public boolean sessionActive;
    /**
     * session data, all of the below can be 32 bits
     */
    public int elapsedSeconds;
    /**
     * the number of steps
     */
    public int steps;
    /**
     * number of calories * 1000.
     */
    public int calories;
    /**
     * amount of fuel * 1000.  (it's in Wrist Kcals)
     */
    public int fuel;
    /**
     * calories and fuel are scaled by 1000. For example, 1500 means 1.5.
     */
    public byte sessionTag;
    /**
     * set when in a session starts, used for displaying in the
     * meta data for the record.
     */
    public int fuelRate;
    /**
     * when the session started
     */
    public long startTimestampUtcMillis;

    /**
     * Constructs a new SessionNotification instance with the specified marker and notification type.
     * @param marker The marker to associate with the new set of data.
     * @param type Notification type
     */
    public SessionNotification(String marker, NikeConstants.NotificationType type) {
        // The type comes from the caller and must not be null.
        super(marker, type);
    }
}
