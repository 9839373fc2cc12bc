/*
 * Error half of the connected-devices query made when the device service binds; a failure is only
 * logged, so the fragment's device map stays as it was and a later save skips the band sync if it
 * is empty.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class ConnectedDevicesErrorCallback implements ErrorCallback
{
    final SessionIntensityFragment.DeviceServiceConnection connection;

    ConnectedDevicesErrorCallback(SessionIntensityFragment.DeviceServiceConnection connection)
    {
        this.connection = connection;
    }

    @Override
    public void onError(DeviceError deviceerror)
    {
        Logger.error(SessionIntensityFragment.TAG, "Could not get list of connected devices", deviceerror);
    }
}
