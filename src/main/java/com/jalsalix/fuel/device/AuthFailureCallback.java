/*
 * Handles a failed band authentication: it logs a warning and, when the disconnect flag is false,
 * stores retryCount for the connection in the service's authAttempts map.
 */
package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on the failure of a band authenticating
 */
class AuthFailureCallback implements ErrorCallback {
    final DeviceService service;
    final boolean disconnect;
    final BandConnection connection;
    final int retryCount;

    AuthFailureCallback(DeviceService service, boolean disconnect, BandConnection connection, int retryCount) {
        this.service = service;
        this.disconnect = disconnect;
        this.connection = connection;
        this.retryCount = retryCount;
    }

    @Override
    public void onError(DeviceError data) {
        Logger.warn(DeviceService.TAG, "Could not authenticate, not disconnecting, device should retry.");
        // With disconnect set, no put happens, so authAttempts stays as it was for this
        // connection.
        if (!this.disconnect) {
            this.service.authAttempts.put(this.connection, this.retryCount);
        }
    }
}
