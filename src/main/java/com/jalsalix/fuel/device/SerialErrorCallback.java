/*
 * Failure path for the serial-number request: it logs and disconnects the BandConnection.
 * Registration of that connection ends here, before any device info is requested or any session
 * entry is made.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class SerialErrorCallback implements ErrorCallback {
    final DeviceService deviceService;
    final BandConnection device;

    SerialErrorCallback(DeviceService deviceService, BandConnection device) {
        this.deviceService = deviceService;
        this.device = device;
    }

    @Override
    public void onError(final DeviceError err) {
        Logger.error(DeviceService.TAG, "Could not get device serial number, disconnecting.");

        this.device.disconnect();
    }
}
