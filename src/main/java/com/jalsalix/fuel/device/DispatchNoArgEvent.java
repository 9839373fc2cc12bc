/*
 * Runnable that calls onScanStarted on the DeviceListener held as the map entry's key; the entry's
 * value is not read.
 */
package com.jalsalix.fuel.device;

import java.util.Map;

class DispatchNoArgEvent implements Runnable {
    final DeviceService deviceService;
    final Map.Entry e;

    DispatchNoArgEvent(DeviceService deviceService, Map.Entry e) {
        this.deviceService = deviceService;
        this.e = e;
    }

    @Override
    public void run() {
        ((DeviceListener) e.getKey()).onScanStarted();
    }
}
