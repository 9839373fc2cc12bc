package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

/** Listener to handle a device list error. */
class DeviceListErrorCallback implements ErrorCallback {

    /** The listener that owns this error callback. */
    final CountdownConnection owner;

    /**
     * Constructs an error callback linked to the specified listener.
     * @param owner the listener that owns this callback.
     */
    DeviceListErrorCallback(CountdownConnection owner) {
        this.owner = owner;
    }

    @Override
    public void onError(DeviceError error) {
        // The failure is only logged. No device is added, and nothing is retried here.
        Logger.error(SessionCountdownActivity.logTag, "Could not get list of connected devices", error);
    }

}
