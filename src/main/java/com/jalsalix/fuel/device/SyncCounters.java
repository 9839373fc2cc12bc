package com.jalsalix.fuel.device;

/**
 * Counter values written to or read from a band
 */
public class SyncCounters {

    /**
     * All counters start at zero until they are set or filled from a band.
     */
    public long lifetimeFuel = 0;
    public int steps = 0;
    public int calories = 0;

}
