/*
 * Failure path for the device-info request made by SerialReceivedCallback: it logs and disconnects
 * the BandConnection, so this attempt creates no session entry.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class DeviceInfoErrorCallback implements ErrorCallback {
    final SerialReceivedCallback parent;

    DeviceInfoErrorCallback(SerialReceivedCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onError(final DeviceError err) {
        Logger.error(DeviceService.TAG, "Could not get device info, disconnecting.");
        this.parent.device.disconnect();
    }
}
