package com.jalsalix.fuel.device;

/**
 * Told of a band connection's state changes, on the Handler given to
 * {@link BandConnection#addConnectionListener}. onReady comes when the link is up and the band
 * waits to be authenticated; onConnected once it is authenticated.
 */
public interface ConnectionStateListener {

    void onConnected();

    void onReady();

    void onDisconnected();

    void onPending();

    void onInvalid();
}
