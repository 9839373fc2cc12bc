/*
 * Passes the callback a new HashMap copied from the service's deviceSessions at run time, so the
 * receiver's changes never reach the live connection map.
 */
package com.jalsalix.fuel.device;

import java.util.HashMap;

class ReportConnectedDevicesTask implements Runnable {
    final DeviceService deviceService;
    final SuccessCallback callback;

    ReportConnectedDevicesTask(DeviceService deviceService, SuccessCallback callback) {
        this.deviceService = deviceService;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onSuccess(new HashMap(this.deviceService.deviceSessions));
    }
}
