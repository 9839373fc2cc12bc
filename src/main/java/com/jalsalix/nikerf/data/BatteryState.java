package com.jalsalix.nikerf.data;

/**
 * BatteryState results.
 */
public class BatteryState extends NikeData {

    /**
     * Percent of the charge (0-100)
     */
    public int chargePct;

    /**
     * A level of the charge as a raw number
     */
    public int chargeLevel;

    /**
     * Flag indicating if the band is currently charging
     */
    public boolean isCharging;

    /**
     * The marker contains a space. NikeData accepts it because only blank markers are rejected.
     */
    public BatteryState() {
        super("battery state");
    }
}
