/*
 * Runnable that tells one listener a device was found. The map entry's key must be a
 * DeviceListener; it receives onDeviceFound with the captured connection.
 */
package com.jalsalix.fuel.device;

import java.util.Map;

class DispatchDeviceFoundEvent implements Runnable {
    final DeviceService deviceService;
    final Map.Entry e;
    final BandConnection device;

    DispatchDeviceFoundEvent(DeviceService deviceService, Map.Entry e,
                         BandConnection device) {
        this.deviceService = deviceService;
        this.e = e;
        this.device = device;
    }

    @Override
    public void run() {
        ((DeviceListener) e.getKey()).onDeviceFound(device);
    }
}
