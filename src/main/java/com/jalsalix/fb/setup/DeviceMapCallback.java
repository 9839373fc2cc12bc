/*
 * Hands each band connection and its Long value from a successful device-list query to the setup
 * activity's onDeviceUpdate, one call per map entry.
 */
package com.jalsalix.fb.setup;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import java.util.Map;

class DeviceMapCallback implements SuccessCallback<Map<BandConnection, Long>>
{
    final SetupActivity.DeviceServiceConnection owner;

    DeviceMapCallback(SetupActivity.DeviceServiceConnection o)
    {
        owner = o;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> devices)
    {
        // An empty map makes no calls, and calls follow the map's own iteration order.
        for (Map.Entry<BandConnection, Long> e : devices.entrySet())
        {
            owner.activity.onDeviceUpdate(e.getKey(), e.getValue());
        }
    }
}
