/*
 * Runs the service's transition to state -1 on whichever thread executes it. It then counts down
 * the latch, so a thread waiting on it resumes only after the transition has returned.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

import java.util.concurrent.CountDownLatch;

class DisconnectRunnable implements Runnable {
    final DeviceService deviceService;
    final CountDownLatch latch;

    DisconnectRunnable(DeviceService deviceService, CountDownLatch latch) {
        this.deviceService = deviceService;
        this.latch = latch;
    }

    @Override
    public void run() {
        Logger.info(DeviceService.TAG, "Attempting disconnect...");
        this.deviceService.transitionTo(-1);
        Logger.info(DeviceService.TAG, "Disconnected.");
        this.latch.countDown();
    }
}
