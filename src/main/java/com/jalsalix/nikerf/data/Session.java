package com.jalsalix.nikerf.data;

/**
 * Session data.
 */
public class Session extends NikeData {
    /**
     * flags
     */
    public boolean sessionActive;
    /**
     * unique id for the session
     */
    public String sessionId;
    /**
     * when the session started
     */
    public long startTimestampUtcMillis;
    /**
     * session data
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
     * calories and fuel are scaled by 1000. For example, 250000 means 250.
     */
    public byte sessionTag;
    /**
     * set when in a session starts, used for displaying in the
     * meta data for the record.
     */
    public int fuelRate;

    /**
     * Unlike in RTC, this and dstMinutes default to 0, not -1, so 0 cannot be told apart from
     * unset.
     */
    public int tzSecondsWestOfGmt;

    public int dstMinutes;

    /**
     * The marker comes from the caller and must not be blank.
     */
    public Session(String marker) {
        super(marker);
    }
}
