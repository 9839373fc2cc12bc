package com.jalsalix.nikerf.data;

/**
 * Total amount of fuel in the band.
 */
public final class Fuel extends NikeData {
    /**
     * Fuel value in millifuel.
     */
    public int fuelValue;

    /**
     * fuelValue is in millifuel. For example, 1500 means 1.5 fuel.
     */
    public Fuel() {
        super("fuel");
        fuelValue = 0;
    }
}
