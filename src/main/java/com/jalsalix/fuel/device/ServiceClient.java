package com.jalsalix.fuel.device;

import android.os.Handler;

/**
 * Interface for remote binding on the device service.
 */
public interface ServiceClient {
    /**
     * Callback when device is connected.
     */
    public interface ClientCallback {
        public void onConnection(BandConnection device);
    }

    /**
     * Start discovering devices. Callback will be posted to the specified handler.
     * @param callback the callback to be called with discovered devices
     */
    public void startDiscovery(ClientCallback callback, Handler handler);

    /**
     * Stop the discovery that was started with callback.
     */
    public void stopDiscovery(ClientCallback callback);

    /**
     * Disconnect from the service.
     */
    public void shutdown();
}
