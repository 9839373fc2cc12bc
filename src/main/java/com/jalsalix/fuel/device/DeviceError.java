/*
 * Exception passed to ErrorCallback.onError; the no-argument form uses a generic message.
 */
package com.jalsalix.fuel.device;

public class DeviceError extends Exception {
    public DeviceError() {
        this("Device Error");
    }

    public DeviceError(String err) {
        super(err);
    }

}
