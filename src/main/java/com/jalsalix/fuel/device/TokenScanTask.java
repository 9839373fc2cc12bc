/*
 * Stores the token as the discovery filter before starting the scan, so onDeviceDiscovered
 * compares against this token.
 */
package com.jalsalix.fuel.device;

import java.nio.ByteBuffer;

class TokenScanTask implements Runnable {

    final DeviceService.ServiceBinder binder;
    final byte[] token;

    TokenScanTask(DeviceService.ServiceBinder binder, byte[] token) {
        this.binder = binder;
        this.token = token;
    }

    @Override
    public void run() {
        binder.outer.discoveryToken = ByteBuffer.wrap(token);

        binder.outer.startScan();
    }
}
