/*
 * Runnable that calls onScanStopped on the DeviceListener stored as the entry's key, passing no
 * device or time argument.
 */
package com.jalsalix.fuel.device;

import java.util.Map;

class DispatchStatusEvent implements Runnable {
    final DeviceService deviceService;
    final Map.Entry e;

    DispatchStatusEvent(DeviceService deviceService, Map.Entry e) {
        this.deviceService = deviceService;
        this.e = e;
    }

    @Override
    public void run() {
        ((DeviceListener) e.getKey()).onScanStopped();
    }
}
