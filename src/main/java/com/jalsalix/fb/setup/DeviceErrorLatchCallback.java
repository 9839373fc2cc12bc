/*
 * When a device query fails, this counts down the shared latch and drops the error, so a waiting
 * thread is released without a value being stored in any results map.
 */
package com.jalsalix.fb.setup;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import java.util.concurrent.CountDownLatch;

class DeviceErrorLatchCallback implements ErrorCallback
{
    final DeviceDiscoveryFragment.DeviceQueryTask owner;
    final CountDownLatch latch;

    DeviceErrorLatchCallback(DeviceDiscoveryFragment.DeviceQueryTask o, CountDownLatch l)
    {
        owner = o;
        latch = l;
    }

    @Override
    public void onError(DeviceError error)
    {
        latch.countDown();
    }
}
