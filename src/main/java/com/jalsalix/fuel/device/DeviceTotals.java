/*
 * Mutable holder for the fuel, calorie and step totals read from a band.
 */
package com.jalsalix.fuel.device;

public class DeviceTotals {
    public int fuel;
    public int calories;
    public int steps;
}
