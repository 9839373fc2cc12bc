/*
 * Runnable posted by DeviceManagerServiceConnection on disconnect; it calls
 * DeviceService.onDeviceManagerDisconnected on the worker handler.
 */
package com.jalsalix.fuel.device;

class BinderDisconnectedTask implements Runnable {

    final DeviceManagerServiceConnection owner;

    BinderDisconnectedTask(DeviceManagerServiceConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.service.onDeviceManagerDisconnected();
    }
}
