/*
 * Failure path of the device-info request that starts authentication; it takes no action.
 */
package com.jalsalix.fuel.device;

class AuthErrorCallback implements ErrorCallback {

    final DeviceService service;

    AuthErrorCallback(DeviceService service) {
        this.service = service;
    }

    @Override
    public void onError(DeviceError error) {
        // Authentication errors are ignored.
    }
}
