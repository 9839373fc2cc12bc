/*
 * Adapts ConnectionStateListener for one band. Each of the five state events goes to the matching
 * DeviceService handler along with the connection this instance was built for. One service can
 * therefore track many bands through separate listener instances.
 */
package com.jalsalix.fuel.device;

/**
 * Callbacks when connection changes happen to devices.
 */
class ConnectionCallbacks implements ConnectionStateListener {

    final DeviceService service;
    final BandConnection connection;

    ConnectionCallbacks(DeviceService service, BandConnection connection) {
        this.service = service;
        this.connection = connection;
    }

    @Override
    public void onConnected() {
        this.service.onDeviceConnected(this.connection);
    }

    @Override
    public void onReady() {
        this.service.onDeviceReady(this.connection);
    }

    @Override
    public void onDisconnected() {
        this.service.onDeviceDisconnected(this.connection);
    }

    @Override
    public void onPending() {
        this.service.onDevicePending(this.connection);
    }

    @Override
    public void onInvalid() {
        this.service.onDeviceInvalid(this.connection);
    }
}
