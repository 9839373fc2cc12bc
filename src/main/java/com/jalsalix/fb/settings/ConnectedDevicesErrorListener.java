/*
 * Error callback for the connected-devices query made when the device service binds; it logs the
 * device error under the settings tag, and the held connection is not used.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class ConnectedDevicesErrorListener implements ErrorCallback {
    final DeviceServiceConnection connection;

    ConnectedDevicesErrorListener(final DeviceServiceConnection connection) {
        this.connection = connection;
    }
    @Override
    public void onError(DeviceError deviceError) {
        Logger.error(SettingsFragment.TAG, "Could not get list of connected devices", deviceError);
    }
}
