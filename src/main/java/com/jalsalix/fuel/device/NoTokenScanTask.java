package com.jalsalix.fuel.device;

/**
 * Runs on the worker thread when startScan receives a null token.
 */
class NoTokenScanTask implements Runnable {

    final DeviceService.ServiceBinder binder;

    NoTokenScanTask(DeviceService.ServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        // Without a token no scan is started, so report it as stopped
        binder.outer.notifyScanStopped();
    }
}
