/*
 * An ErrorCallback that writes each device error to the log under the progress activity's tag,
 * with a message saying the connected-device list could not be fetched.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class DeviceErrorLogger implements ErrorCallback {
    final SessionProgressActivity.DeviceSyncListener progress;

    DeviceErrorLogger(SessionProgressActivity.DeviceSyncListener progress) {
        this.progress = progress;
    }

    @Override
    public void onError(DeviceError error) {
        Logger.error(SessionProgressActivity.logTag, "Could not get list of connected devices", error);
    }
}
