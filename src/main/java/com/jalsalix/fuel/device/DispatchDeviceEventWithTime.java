/*
 * Deferred delivery of a device update. When run, it casts the entry's key to DeviceListener and
 * passes it the connection and timestamp captured at construction. The key must be a
 * DeviceListener.
 */
package com.jalsalix.fuel.device;

import java.util.Map;

class DispatchDeviceEventWithTime implements Runnable {
    final DeviceService deviceService;
    final Map.Entry e;
    final BandConnection device;
    final long timeMillis;

    DispatchDeviceEventWithTime(DeviceService deviceService, Map.Entry e,
                                BandConnection device, long timeMillis) {
        this.deviceService = deviceService;
        this.e = e;
        this.device = device;
        this.timeMillis = timeMillis;
    }

    @Override
    public void run() {
        ((DeviceListener) e.getKey())
                .onDeviceUpdate(device, timeMillis);
    }
}
