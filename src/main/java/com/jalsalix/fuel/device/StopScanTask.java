package com.jalsalix.fuel.device;

/**
 * Worker-thread task for ServiceBinder.stopScan. It leaves the decision to the state machine.
 */
class StopScanTask implements Runnable {
    final DeviceService.ServiceBinder binder;

    StopScanTask(DeviceService.ServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public void run() {
        // Execute in the state machine, this may in fact do nothing
        binder.outer.onScanStopped();
    }
}
