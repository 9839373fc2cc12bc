/*
 * Stores a band color reported by a device query in the shared results map under BAND_COLOR, then
 * counts down the latch so a thread waiting on it can continue.
 */
package com.jalsalix.fb.setup;

import com.jalsalix.fuel.device.SuccessCallback;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

class BandColorCallback implements SuccessCallback<Integer>
{
    final DeviceDiscoveryFragment.DeviceQueryTask owner;
    final Map results;
    final CountDownLatch latch;

    BandColorCallback(DeviceDiscoveryFragment.DeviceQueryTask o, Map r, CountDownLatch l)
    {
        owner = o;
        results = r;
        latch = l;
    }

    @Override
    public void onSuccess(Integer color)
    {
        // The literal key BAND_COLOR is what readers of this map must look up.
        results.put("BAND_COLOR", color);
        latch.countDown();
    }
}
