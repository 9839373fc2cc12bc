/*
 * Bridges the ServiceClient connection callback to DeviceService by handing each new
 * BandConnection to onDeviceDiscovered.
 */
package com.jalsalix.fuel.device;

class DeviceCallbackAdapter implements ServiceClient.ClientCallback {
    final DeviceService deviceService;

    DeviceCallbackAdapter(DeviceService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    public void onConnection(BandConnection device) {
        this.deviceService.onDeviceDiscovered(device);
    }
}
