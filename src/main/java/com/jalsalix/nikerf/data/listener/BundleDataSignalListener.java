package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BundleData;

/**
 * Bundle data listener that only passes the status on to the implementor and
 * ignores the received BundleData.
 *
 */
public abstract class BundleDataSignalListener implements DataListener<BundleData>
{
    @Override
    public final boolean onReceive(int status, BundleData data)
    {
        onReceive(status);

        // Always reports the data as digested, whatever the status.
        return true;
    }

    /**
     * Called with the status of the received data; the data itself is not passed on.
     *
     * @param status - error response
     */
    public abstract void onReceive(int status);
}
