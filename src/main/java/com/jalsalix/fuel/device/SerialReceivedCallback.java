/*
 * First step of registering a connected device. Once the serial arrives, it requests the device
 * info, handing the serial to DeviceInfoCallback and failures to DeviceInfoErrorCallback; both run
 * on the service's worker handler.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

class SerialReceivedCallback implements SuccessCallback<String> {
    final DeviceService deviceService;
    final BandConnection device;

    SerialReceivedCallback(DeviceService deviceService, BandConnection device) {
        this.deviceService = deviceService;
        this.device = device;
    }

    @Override
    public void onSuccess(final String result) {
        // A connection already present in deviceSessions is ignored, so a repeated serial does not
        // start a second registration.
        if(this.deviceService.deviceSessions.containsKey(this.device)) {
            Logger.error(DeviceService.TAG, "Received serial for device that already connected");
            return;
        }
        Logger.info(DeviceService.TAG, "Getting device info for device with serial number: " + result);
        this.device.getDeviceInfo(new DeviceInfoCallback(this, result), new DeviceInfoErrorCallback(this),
                this.deviceService.workerHandler);
    }


}
