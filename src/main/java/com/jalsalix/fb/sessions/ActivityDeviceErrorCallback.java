package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

/**
 * Callback to handle an error on the device list request.
 */
class ActivityDeviceErrorCallback implements ErrorCallback {
    /** The device query that owns this callback. */
    final SessionCountdownActivity.CountdownDeviceListener owner;

    /**
     * Constructs a callback attached to the specified device query.
     * @param activity the device query that owns this callback.
     */
    ActivityDeviceErrorCallback(SessionCountdownActivity.CountdownDeviceListener activity) {
        this.owner = activity;
    }

    @Override
    public void onError(DeviceError error) {
        // Only logs. The owner is not used, and no device list is produced.
        Logger.error(SessionCountdownActivity.logTag, "Could not get list of connected devices", error);
    }
}
