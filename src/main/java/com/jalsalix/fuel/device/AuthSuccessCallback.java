package com.jalsalix.fuel.device;

import galralio.Logger;

/**
 * Callback on the successful authentication of a band
 */
class AuthSuccessCallback implements SuccessCallback<Void> {
    final DeviceService service;
    final BandConnection connection;
    final boolean retried;

    AuthSuccessCallback(DeviceService service, BandConnection connection, boolean retried) {
        this.service = service;
        this.connection = connection;
        this.retried = retried;
    }

    /**
     * Puts the connection into devicePending with the retried flag chosen when authentication started.
     * Nothing else is called here.
     */
    @Override
    public void onSuccess(Void data) {
        Logger.debug(DeviceService.TAG, "Authentication Successful");
        this.service.devicePending.put(this.connection, this.retried);
    }
}
