/*
 * Logs a failure to fetch the connected-device list, with the device error attached, under the
 * setup activity's tag, and changes nothing else.
 */
package com.jalsalix.fb.setup;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class DeviceListErrorCallback implements ErrorCallback
{
    final SetupActivity.DeviceServiceConnection owner;

    DeviceListErrorCallback(SetupActivity.DeviceServiceConnection o)
    {
        owner = o;
    }

    @Override
    public void onError(DeviceError error)
    {
        Logger.error(SetupActivity.TAG, "Could not get list of connected devices", error);
    }
}
