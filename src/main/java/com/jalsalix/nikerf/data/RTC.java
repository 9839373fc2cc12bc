package com.jalsalix.nikerf.data;

import android.text.format.Time;

/**
 * NikeData for RTC.
 */
public class RTC extends NikeData {

    /**
     * A sentinel for fields that have not been read or set. -1 is used for all three fields.
     */
    public static final int UNSET = -1;

    /**
     * Time in the band's UTC time zone and daylight savings time.
     */
    public long utcMillis;

    /**
     * The set time zone.
     */
    public int tzSecondsWestOfGmt;

    /**
     * DST minutes the band is currently set to.
     */
    public int dstMinutes;

    /**
     * Set true for a get RTC request.
     */
    public boolean isGetRequest;

    public RTC() {
        super("RTC");

        // Every field starts as UNSET.
        this.utcMillis = UNSET;
        this.tzSecondsWestOfGmt = UNSET;
        this.dstMinutes = UNSET;
    }

    /**
     * Converts this NRF time data into an Android Time object using the NRF UTC, DST, and TZ
     * settings.
     *
     * @return An android Time set to the NRF time.
     */
    public Time getBandTime() {
        // The result is kept in UTC so the already shifted millis read as the band's wall clock
        // without a second zone offset.
        Time time = new Time("UTC");
        // Example: with tzSecondsWestOfGmt 18000 and dstMinutes 60, this is utcMillis - 18,000,000
        // + 3,600,000, a net shift of -4 hours.
        time.set(utcMillis - tzSecondsWestOfGmt * 1000 + dstMinutes * 60000);
        // Passing true tells normalize to ignore the Time's isDst field while recomputing the
        // fields.
        time.normalize(true);
        return time;
    }
}
