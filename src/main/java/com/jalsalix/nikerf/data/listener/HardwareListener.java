/*
 * Turns received BundleData into a Hardware object and passes it to onHardware. With status 0 it
 * copies the BLE address bytes and band colour from the bundle; otherwise an unfilled Hardware is
 * passed. onHardware's result is returned.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.Hardware;

public abstract class HardwareListener implements BundleDataListener
{
    @Override
    public boolean onReceive(int status, BundleData data)
    {
        return onBundleData(status, data);
    }

    /**
     * Declared final so the bundle-to-Hardware conversion stays fixed; subclasses supply only
     * onHardware.
     */
    public final boolean onBundleData(int status, BundleData data)
    {
        Hardware hw = new Hardware();

        if (status == 0)
        {
            hw.address = data.data.getByteArray("BLE_ADDRESS");
            hw.bandColor = data.data.getInt("BAND_COLOR");
        }

        return onHardware(status, hw);
    }

    public abstract boolean onHardware(int status, Hardware hardware);
}
