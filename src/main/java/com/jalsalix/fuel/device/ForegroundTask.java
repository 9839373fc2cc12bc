/*
 * Runnable that calls DeviceService.onScanFinished when run.
 */
package com.jalsalix.fuel.device;

class ForegroundTask implements Runnable {
    final DeviceService service;

    ForegroundTask(DeviceService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.onScanFinished();
    }
}
