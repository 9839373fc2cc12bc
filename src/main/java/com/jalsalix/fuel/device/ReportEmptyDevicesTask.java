/*
 * Reports an empty device map to the callback. A fresh HashMap is built on each run, so no two
 * callers share one instance.
 */
package com.jalsalix.fuel.device;

import java.util.HashMap;

class ReportEmptyDevicesTask implements Runnable {
    final DeviceService deviceService;
    final SuccessCallback callback;

    ReportEmptyDevicesTask(DeviceService deviceService, SuccessCallback callback) {
        this.deviceService = deviceService;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.onSuccess(new HashMap(0));
    }
}
